/*
 * Form with an empty title; setText removes every item and then appends the text as the only one.
 */
package app.im.ui;

import javax.microedition.lcdui.Form;

public class SingleTextForm extends Form
{
    private String text = null;

    public SingleTextForm()
    {
        super("");

    }

    public void setText(String newText)
    {
        text = new String(newText);
        while (size() > 0)
        {
            delete(0);
        }
        append(text);
    }
}
