/*
 * Persists the app's state in MIDP record stores: the roster, split over per-account chunk stores,
 * plus contacts' RSA public keys, a message history, the login account, the settings and an
 * armored PGP keyring. Each save serializes with DataOutputStream into byte records; most saves
 * replace their store by deleting and recreating it, while saveMessage appends. Each load reads
 * fields back in exactly the order its save wrote them, so a writer and its reader must change
 * together. Roster loading reads the count store (bare JID + "cl0") first, then stores cl1 to clN.
 * The roster methods throw store and I/O failures; most others print and swallow them.
 */
package app.im.ui;

import app.pgp.keyring.PgpKeyring;
import jabber.core.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.Packet;
import org.bouncycastle.bcpg.SecretKeyPacket;
import org.bouncycastle.bcpg.SecretSubkeyPacket;
import org.bouncycastle.bcpg.UserIDPacket;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Hex;

public class RecordStoreHelper
{

    public RecordStoreHelper()
    {
    }

    /**
     * Splits the roster over stores named bare JID + "cl1", "cl2" and so on, then records how many
     * there are. Each call to saveContactChunk returns the index after the last contact it saved,
     * and that index becomes the start of the next chunk.
     */
    public static void saveContactChunks(Colibry colibry)
            throws IOException, RecordStoreException
    {
        int i = colibry.roster.contacts.size();
        int chunk = 0;
        int chunkNum = 1;
        chunk = saveContactChunk(colibry, (new StringBuffer(String.valueOf(colibry.ownContact.getBareJid()))).append("cl").append(String.valueOf(chunkNum)).toString(), chunk, i);
        // Worked example with 120 contacts: cl1 gets 0..49 and returns 50; cl2 gets 50..99 and
        // returns 100; cl3 gets 100..119 and returns 120. 120 is not below 119, so the loop stops
        // with chunkNum 3. Chunk stores numbered above the count, left over from an earlier,
        // larger save, are not deleted, but loading never reads past the count.
        for (; chunk < i - 1; chunk = saveContactChunk(colibry, (new StringBuffer(String.valueOf(colibry.ownContact.getBareJid()))).append("cl").append(String.valueOf(chunkNum)).toString(), chunk, i))
        {
            chunkNum++;
        }

        // The count is written last, after all chunk stores. With an empty roster,
        // saveContactChunk returns 0 without touching any store and the loop does not run, so a
        // count of 0 is written and old chunk stores are not loaded again.
        writeChunkCount(colibry, (new StringBuffer(String.valueOf(colibry.ownContact.getBareJid()))).append("cl0").toString(), i == 0 ? 0 : chunkNum);
    }

    /**
     * Replaces the store with a single 4-byte record. Because the store is freshly created, that
     * record gets ID 1 under the RMS numbering, and readChunkCount reads that ID directly.
     */
    public static void writeChunkCount(Colibry colibry, String recordName, int chunkCount)
            throws IOException, RecordStoreException
    {
        RecordStore contactsStore = null;
        byte record[];
        ByteArrayOutputStream byteOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try
        {
            // Deleting fails when the store does not exist yet; that case is ignored so a first
            // save still works.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }
        contactsStore = RecordStore.openRecordStore(recordName, true);

        byteOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteOutputStream);
        dataOutputStream.writeInt(chunkCount);
        if (byteOutputStream.size() > 0)
        {
            record = byteOutputStream.toByteArray();
            contactsStore.addRecord(record, 0, record.length);
            dataOutputStream.close();
            byteOutputStream.close();
        }
        contactsStore.closeRecordStore();
        return;
    }

    /**
     * Writes contacts from startContact up to end as UTF triples (bare JID, display name,
     * subscription name) and returns the index after the last one written. With contactCount 0 it
     * returns 0 and touches no store.
     */
    public static int saveContactChunk(Colibry colibry, String recordName, int startContact, int contactCount)
            throws IOException, RecordStoreException
    {
        RecordStore contactsStore = null;
        RosterItem contact = null;
        byte record[];
        ByteArrayOutputStream byteOutputStream = null;
        DataOutputStream dataOutputStream = null;
        if (contactCount == 0)
        {
            return 0;
        }
        System.out.println((new StringBuffer("Begin ")).append(startContact).append(" ").append(recordName).toString());
        try
        {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }
        contactsStore = RecordStore.openRecordStore(recordName, true);

        byteOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteOutputStream);
        int contactNum = startContact;
        int end = contactCount;
        // at most 50 contacts go into one chunk store
        if (contactCount - 1 > startContact + 50)
        {
            end = startContact + 50;
        }
        int num = startContact;
        do
        {
            if (num >= end)
            {
                break;
            }
            contactNum = num;

            contact = (RosterItem) colibry.roster.contacts.elementAt(contactNum);
            dataOutputStream.writeUTF(contact.getBareJid());
            dataOutputStream.writeUTF(contact.getDisplayName());
            dataOutputStream.writeUTF(contact.getSubscriptionName());
            num++;
            // A record is cut once the buffer reaches 4096 bytes. The cut always comes after a
            // whole triple, so loadContactChunk never meets a triple split across two records.
            if (byteOutputStream.size() >= 4096)
            {
                record = byteOutputStream.toByteArray();
                contactsStore.addRecord(record, 0, record.length);
                dataOutputStream.close();
                byteOutputStream.close();

                byteOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteOutputStream);
            }
        } while (true);

        // Stores the remainder that is under 4096 bytes; when the last contact already triggered a
        // cut, the buffer is empty and nothing more is added.
        if (byteOutputStream.size() > 0)
        {
            record = byteOutputStream.toByteArray();
            contactsStore.addRecord(record, 0, record.length);
        }
        dataOutputStream.close();
        byteOutputStream.close();
        contactsStore.closeRecordStore();
        return num;
    }

    /**
     * Returns false, leaving the roster untouched, when the count store for the own bare JID is
     * absent. Otherwise it clears the roster and rebuilds it from chunk stores 1 to the stored
     * count. A missing chunk store is skipped because the false result of loadContactChunk is
     * ignored, while read failures propagate to the caller.
     */
    public static boolean loadContactChunks(Colibry colibry)
            throws Exception, IOException, RecordStoreException
    {
        String stores[] = RecordStore.listRecordStores();
        boolean recordExists = false;
        boolean firstLoad = true;
        boolean done = false;
        for (int i = 0; i < stores.length; i++)
        {
            if (!stores[i].equals((new StringBuffer(String.valueOf(colibry.ownContact.getBareJid()))).append("cl0").toString()))
            {
                continue;
            }
            recordExists = true;
            break;
        }

        System.out.println((new StringBuffer(String.valueOf(colibry.ownContact.getBareJid()))).append("cl0").toString());
        if (!recordExists)
        {
            return false;
        }
        System.out.println("Begin Load");
        // Chunks are appended to the contact list, so clearing first keeps a reload from
        // duplicating every contact.
        if (colibry.roster.contacts.size() > 0)
        {
            colibry.roster.clearRoster();
        }
        int chunkCount = readChunkCount(colibry, (new StringBuffer(String.valueOf(colibry.ownContact.getBareJid()))).append("cl0").toString());
        System.out.println(chunkCount);
        for (int i = 1; i <= chunkCount; i++)
        {
            loadContactChunk(colibry, (new StringBuffer(String.valueOf(colibry.ownContact.getBareJid()))).append("cl").append(String.valueOf(i)).toString());
        }

        return true;
    }

    /**
     * Opens the store without creating it, so an absent store throws instead of giving 0. Reads
     * the int in record ID 1 as written by writeChunkCount; an empty record gives 0 chunks.
     */
    public static int readChunkCount(Colibry colibry, String recordName)
            throws Exception, IOException, RecordStoreException
    {
        String stores[] = RecordStore.listRecordStores();
        int chunks = 0;
        RecordStore contactsStore = null;
        contactsStore = RecordStore.openRecordStore(recordName, false);
        System.out.println(recordName);
        boolean done = false;
        int recordNum = 1;
        ByteArrayInputStream byteInputStream = null;
        DataInputStream dataInputStream = null;
        System.gc();
        byte record[] = contactsStore.getRecord(1);
        byteInputStream = new ByteArrayInputStream(record);
        dataInputStream = new DataInputStream(byteInputStream);
        if (dataInputStream.available() > 0)
        {
            chunks = dataInputStream.readInt();
        }
        dataInputStream.close();
        byteInputStream.close();
        System.gc();
        contactsStore.closeRecordStore();
        System.out.println("end cl0");
        return chunks;
    }

    /**
     * Returns false when the store is absent. Otherwise it appends one new RosterItem per stored
     * triple to the roster, in saved order and without checking for duplicates.
     */
    public static boolean loadContactChunk(Colibry colibry, String recordName)
            throws Exception, IOException, RecordStoreException
    {
        String stores[] = RecordStore.listRecordStores();
        boolean recordExists = false;
        RecordStore contactsStore = null;

        for (int i = 0; i < stores.length; i++)
        {
            if (!stores[i].equals(recordName))
            {
                continue;
            }
            recordExists = true;
            break;
        }

        if (!recordExists)
        {
            return false;
        }
        contactsStore = RecordStore.openRecordStore(recordName, false);
        int recordNum = 1;
        ByteArrayInputStream byteInputStream = null;
        DataInputStream dataInputStream = null;
        System.gc();
        // Free memory is sampled after a collection so that the printed difference roughly shows
        // what the loaded contacts take.
        long mem = Runtime.getRuntime().freeMemory();
        System.out.println(contactsStore.getNumRecords());
        // Record IDs are walked as 1..getNumRecords, which relies on contiguous IDs. That holds
        // because saveContactChunk recreates the store and only adds records to it.
        while (recordNum <= contactsStore.getNumRecords())
        {
            byte record[] = contactsStore.getRecord(recordNum++);
            byteInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteInputStream);
            while (dataInputStream.available() > 0)
            {
                try
                {
                    String username = dataInputStream.readUTF();
                    String contactName = dataInputStream.readUTF();
                    String subscription = dataInputStream.readUTF();
                    RosterItem newContact = new RosterItem(username, contactName, subscription);
                    colibry.roster.contacts.addElement(newContact);
                } catch (Exception e)
                {
                    throw e;
                }
            }
            dataInputStream.close();
            byteInputStream.close();
        }
        System.gc();
        System.out.println((new StringBuffer("clload mem used: ")).append(mem - Runtime.getRuntime().freeMemory()).toString());
        contactsStore.closeRecordStore();
        return true;
    }

    /**
     * Stores the bare JID and the hex modulus and exponent for each contact that has a key, in the
     * single store "contactkey", which does not depend on the account. With an empty roster it
     * returns before deleting anything, so the previous store stays as it was.
     */
    public static void saveContactKeys(Colibry colibry)
            throws IOException, RecordStoreException
    {
        String recordName = "contactkey";
        RecordStore contactsStore = null;
        RosterItem contact = null;
        byte record[];
        ByteArrayOutputStream byteOutputStream = null;
        DataOutputStream dataOutputStream = null;
        int end = colibry.roster.contacts.size();
        if (end == 0)
        {
            return;
        }
        try
        {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }
        contactsStore = RecordStore.openRecordStore(recordName, true);

        byteOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteOutputStream);
        int contactNum = 0;
        do
        {
            if (contactNum >= end)
            {
                break;
            }
            contact = (RosterItem) colibry.roster.contacts.elementAt(contactNum);
            if (contact.getPgpKey() != null)
            {
                dataOutputStream.writeUTF(contact.getBareJid());
                // toByteArray gives two's-complement bytes, which can begin with a 00 sign byte.
                // For example, 65537 encodes as "010001". new BigInteger(s, 16) in loadContactKeys
                // reads the same value back either way.
                dataOutputStream.writeUTF(new String(Hex.encode(contact.getPgpKey().getModulus().toByteArray())));
                dataOutputStream.writeUTF(new String(Hex.encode(contact.getPgpKey().getExponent().toByteArray())));
            }
            // The size check runs after every contact, even one without a key, and it only ever
            // cuts after a whole triple.
            if (byteOutputStream.size() >= 4096)
            {
                record = byteOutputStream.toByteArray();
                contactsStore.addRecord(record, 0, record.length);
                dataOutputStream.close();
                byteOutputStream.close();
                byteOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteOutputStream);
            }
            contactNum++;
        } while (true);
        if (byteOutputStream.size() > 0)
        {
            record = byteOutputStream.toByteArray();
            contactsStore.addRecord(record, 0, record.length);
            dataOutputStream.close();
            byteOutputStream.close();
        }
        contactsStore.closeRecordStore();
    }

    /**
     * Throws a plain Exception when "contactkey" is absent, so callers must treat a missing store
     * as an exception and not as an empty result. For each stored triple it attaches a public key
     * (isPrivate false) to the contact that roster.getOrCreateContact returns for the JID, and it
     * skips the entry when that call returns null.
     */
    public static void loadContactKeys(Colibry colibry)
            throws Exception, IOException, RecordStoreException
    {
        String recordName = "contactkey";
        String stores[] = RecordStore.listRecordStores();
        boolean recordExists = false;
        RecordStore contactsStore = null;
        for (int i = 0; i < stores.length; i++)
        {
            if (!stores[i].equals(recordName))
            {
                continue;
            }
            recordExists = true;
            break;
        }

        if (!recordExists)
        {
            throw new Exception();
        }
        contactsStore = RecordStore.openRecordStore(recordName, false);
        int recordNum = 1;
        ByteArrayInputStream byteInputStream = null;
        DataInputStream dataInputStream = null;
        System.gc();
        long mem = Runtime.getRuntime().freeMemory();
        while (recordNum <= contactsStore.getNumRecords())
        {
            byte record[] = contactsStore.getRecord(recordNum++);
            byteInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteInputStream);
            while (dataInputStream.available() > 0)
            {
                try
                {
                    String username = dataInputStream.readUTF();
                    String modulus = dataInputStream.readUTF();
                    String exponent = dataInputStream.readUTF();
                    RosterItem newContact = colibry.roster.getOrCreateContact(username);
                    if (newContact != null && exponent != null && modulus != null)
                    {
                        newContact.setPgpKey(new RSAKeyParameters(false, new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
                    }
                } catch (Exception e)
                {
                    throw e;
                }
            }
            dataInputStream.close();
            byteInputStream.close();
        }
        System.gc();
        System.out.println((new StringBuffer("clload mem used: ")).append(mem - Runtime.getRuntime().freeMemory()).toString());
        contactsStore.closeRecordStore();
    }

    /**
     * Deletes the whole message history; a failure, such as the store not existing, is ignored.
     */
    public static void clearMessages()
    {
        try
        {
            RecordStore.deleteRecordStore("messages");
        } catch (Exception e) {
        }
    }

    /**
     * Appends each stored message, trimmed, to historyList. enumerateRecords with no comparator
     * gives no guaranteed order under RMS, so messages may not come back in the order they were
     * saved. Any failure stops loading quietly and keeps what was already appended.
     */
    public static void loadMessages(HistoryList historyList)
    {
        RecordStore contactsStore = null;
        try
        {

            // Opening with create set makes an absent store into an empty one, which takes the
            // early return below.
            contactsStore = RecordStore.openRecordStore("messages", true);

            if (contactsStore.getNumRecords() == 0)
            {
                contactsStore.closeRecordStore();
                return;
            }
            RecordEnumeration re = contactsStore.enumerateRecords(null, null, false);
            while (re.hasNextElement())
            {
                byte record[] = contactsStore.getRecord(re.nextRecordId());
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteInputStream);
                String cachedMessage = dataInputStream.readUTF();
                cachedMessage = cachedMessage.trim();
                historyList.append(cachedMessage, null);
                dataInputStream.close();
                byteInputStream.close();
            }
            contactsStore.closeRecordStore();
        } catch (Exception err)
        {
        }
        System.gc();
    }

    /**
     * Appends one record holding the message as a single UTF string. Records build up until
     * clearMessages runs. writeUTF allows at most 65535 encoded bytes; a longer message raises
     * UTFDataFormatException, an IOException that is printed and not saved.
     */
    public static void saveMessage(String message)
    {
        RecordStore contactsStore = null;
        byte record[];
        ByteArrayOutputStream byteOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try
        {
            contactsStore = RecordStore.openRecordStore("messages", true);

            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeUTF(message);
            record = byteOutputStream.toByteArray();
            contactsStore.addRecord(record, 0, record.length);
            contactsStore.closeRecordStore();

            dataOutputStream.close();
            byteOutputStream.close();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Record layout is username, host, pass, savePassword, ip, and loadAccount reads the same order.
     * pass is stored only when savePassword is set, else an empty string. All four strings must be
     * non-null, because writeUTF would throw a NullPointerException that is not caught here.
     */
    public static void saveAccount(String username, String host, String pass, boolean savePassword, String ip)
    {

        ByteArrayOutputStream byteOutputStream = null;
        DataOutputStream dataOutputStream = null;
        byteOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteOutputStream);
        try
        {
            dataOutputStream.writeUTF(username);
            dataOutputStream.writeUTF(host);
            dataOutputStream.writeUTF(savePassword ? pass : "");
            dataOutputStream.writeBoolean(savePassword);
            dataOutputStream.writeUTF(ip);
            byte[] record = byteOutputStream.toByteArray();
            RecordStore contactsStore = null;

            try
            {
                RecordStore.deleteRecordStore("mimaccount");
            } catch (Exception e) {
            }

            contactsStore = RecordStore.openRecordStore("mimaccount", true);
            // After the delete the store is new and empty, so the record is added. The setRecord
            // branch runs only when the delete failed, for example because the store was still
            // open, and then it overwrites the first record.
            if (contactsStore.getNumRecords() == 0)
            {
                contactsStore.addRecord(record, 0, record.length);
            }
            else
            {
                int id = contactsStore.enumerateRecords(null, null, false).nextRecordId();
                contactsStore.setRecord(id, record, 0, record.length);
            }
            contactsStore.closeRecordStore();
            dataOutputStream.close();
            byteOutputStream.close();

        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when nothing is saved. Otherwise returns a table with "login", "server" and
     * "ip", plus "pass" when savePassword was set. All fields are read before any put, so a truncated record
     * gives an empty table rather than a partial one.
     */
    public static Hashtable loadAccount()
    {

        RecordStore contactsStore = null;
        Hashtable htbl = new Hashtable();
        ByteArrayInputStream byteInputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            RecordEnumeration re;
            // Opening with create set turns a missing store into an empty one, so "nothing saved"
            // comes back as null rather than as an exception.
            contactsStore = RecordStore.openRecordStore("mimaccount", true);

            if (contactsStore.getNumRecords() == 0)
            {
                contactsStore.closeRecordStore();
                return null;
            }
            re = contactsStore.enumerateRecords(null, null, false);

            byte[] record = contactsStore.getRecord(re.nextRecordId());
            byteInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteInputStream);
            String username = dataInputStream.readUTF();
            String host = dataInputStream.readUTF();
            String pass = dataInputStream.readUTF();
            boolean savePassword = dataInputStream.readBoolean();
            String ip = dataInputStream.readUTF();
            // A stored empty password is dropped when savePassword is false, so callers tell a
            // saved password apart by whether the "pass" key exists.
            if (!savePassword)
            {
                pass = null;
            }

            htbl.put("login", new String(username));
            htbl.put("server", new String(host));
            if (pass != null)
            {
                htbl.put("pass", new String(pass));
            }
            htbl.put("ip", new String(ip));
            contactsStore.closeRecordStore();
        } catch (EOFException e)
        {
            e.printStackTrace();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return htbl;
    }

    /**
     * Serializes the keyring as an ASCII-armored packet stream and replaces the "PGP" store with
     * it as one record. seal and writePackets run before the delete, so if either of them throws,
     * the old store is kept; every exception is printed and not rethrown.
     */
    public static void savePgpKey(PgpKeyring pgpKeyring)
    {
        RecordStore contactsStore = null;

        ByteArrayOutputStream byteOutputStream = null;
        ArmoredOutputStream encodingStream;
        BCPGOutputStream packetWriter;
        byteOutputStream = new ByteArrayOutputStream();
        encodingStream = new ArmoredOutputStream(byteOutputStream);
        packetWriter = new BCPGOutputStream(encodingStream);
        try
        {
            pgpKeyring.seal();
            pgpKeyring.writePackets(packetWriter);
            // Closing the armored stream writes the armor trailer, so it has to happen before
            // toByteArray, or the stored record would end without it.
            encodingStream.close();
            byte[] record = byteOutputStream.toByteArray();
            try
            {
                RecordStore.deleteRecordStore("PGP");
            } catch (Exception e) {
            }
            contactsStore = RecordStore.openRecordStore("PGP", true);
            contactsStore.addRecord(record, 0, record.length);
            contactsStore.closeRecordStore();
            packetWriter.close();
            byteOutputStream.close();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Feeds packets from the first "PGP" record into key until the reader returns null. Nothing
     * happens when the store is empty. Secret subkey packets are never passed on, whichever branch
     * they reach.
     */
    public static void loadPgpKey(Colibry colibry, PgpKeyring key)
    {

        RecordStore contactsStore = null;
        ByteArrayInputStream byteInputStream = null;
        RecordEnumeration re;
        try
        {
            contactsStore = RecordStore.openRecordStore("PGP", true);
            if (contactsStore.getNumRecords() == 0)
            {
                contactsStore.closeRecordStore();
                return;
            }
            re = contactsStore.enumerateRecords(null, null, false);
            byte record[] = contactsStore.getRecord(re.nextRecordId());
            byteInputStream = new ByteArrayInputStream(record);
            InputStream armor = new ArmoredInputStream(byteInputStream);
            BCPGInputStream packetReader = new BCPGInputStream(armor);

            Packet packet = packetReader.readPacket();
            String id = null;

            while (packet != null)
            {
                // Every primary secret key packet is handed to key and followed at once by
                // key.open(), so when there are several, the last one stays set.
                if (packet instanceof SecretKeyPacket)
                {
                    if (!(packet instanceof SecretSubkeyPacket))
                    {
                        key.setSecretKeyPacket((SecretKeyPacket) packet);
                        key.open();
                    }
                }
                else if (!(packet instanceof SecretSubkeyPacket))
                {
                    // Each user ID packet overwrites the user ID on key, so the last one in the
                    // stream wins.
                    if (packet instanceof UserIDPacket)
                    {
                        id = ((UserIDPacket) packet).getID();
                        key.setUserId(id);
                        System.out.println(id);
                    }
                }
                packet = packetReader.readPacket();
            }
            if (id == null)
            {
                id = "Unknown";
            }
            armor.close();
            packetReader.close();
            byteInputStream.close();
            contactsStore.closeRecordStore();
        } catch (EOFException e)
        {
            e.printStackTrace();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Layout is Sound, Leds, viewAll, serverPort, AutoLogin, Vibra, GSServ, GSNick, gmt, gmtl,
     * antispam, priority. loadSettings reads this exact order, so any new setting must be appended at the
     * end of both methods. Every key must be present with the stated wrapper type. A missing key
     * gives a NullPointerException and a wrong type a ClassCastException, and neither is caught.
     */
    public static void saveSettings(Hashtable htbl)
    {
        RecordStore contactsStore = null;

        ByteArrayOutputStream byteOutputStream = null;
        DataOutputStream dataOutputStream = null;
        byteOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteOutputStream);
        try
        {
            dataOutputStream.writeInt(((Integer) htbl.get("Sound")).intValue());
            dataOutputStream.writeBoolean(((Boolean) htbl.get("Leds")).booleanValue());
            dataOutputStream.writeBoolean(((Boolean) htbl.get("viewAll")).booleanValue());
            dataOutputStream.writeInt(((Integer) htbl.get("serverPort")).intValue());
            dataOutputStream.writeBoolean(((Boolean) htbl.get("AutoLogin")).booleanValue());
            dataOutputStream.writeBoolean(((Boolean) htbl.get("Vibra")).booleanValue());
            dataOutputStream.writeUTF((String) htbl.get("GSServ"));
            dataOutputStream.writeUTF((String) htbl.get("GSNick"));
            dataOutputStream.writeInt(((Integer) htbl.get("gmt")).intValue());
            dataOutputStream.writeInt(((Integer) htbl.get("gmtl")).intValue());
            dataOutputStream.writeBoolean(((Boolean) htbl.get("antispam")).booleanValue());
            dataOutputStream.writeInt(((Integer) htbl.get("priority")).intValue());

        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Worked size: 5 ints take 20 bytes and 5 booleans 5 bytes, and each UTF string takes 2
        // bytes plus its encoded length. So a GSServ of 10 ASCII characters and a GSNick of 5 give
        // 25 + 12 + 7 = 44 bytes.
        byte[] record = byteOutputStream.toByteArray();
        try
        {
            // Deleting first means the store is normally reopened empty and the record is added;
            // the setRecord branch only applies when the delete failed.
            RecordStore.deleteRecordStore("mimsettings");
        } catch (Exception e) {
        }
        try
        {
            contactsStore = RecordStore.openRecordStore("mimsettings", true);
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        try
        {
            if (contactsStore.getNumRecords() == 0)
            {
                contactsStore.addRecord(record, 0, record.length);
            }
            else
            {
                int id = contactsStore.enumerateRecords(null, null, false).nextRecordId();
                contactsStore.setRecord(id, record, 0, record.length);
            }
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        try
        {
            contactsStore.closeRecordStore();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty table when nothing was saved, or else the twelve keys with the same wrapper
     * types saveSettings expects. All values are read before any put, so a record shorter than
     * this layout, such as one saved with fewer settings, also gives an empty table, the same as
     * the unsaved case.
     */
    public static Hashtable loadSettings()
    {

        RecordStore contactsStore = null;
        Hashtable htbl = new Hashtable();
        try
        {
            // Opening with create set makes a missing store into an empty one, which returns the
            // empty table below.
            contactsStore = RecordStore.openRecordStore("mimsettings", true);
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        try
        {
            if (contactsStore.getNumRecords() == 0)
            {
                contactsStore.closeRecordStore();
                return htbl;
            }
            RecordEnumeration re = contactsStore.enumerateRecords(null, null, false);
            byte[] record = contactsStore.getRecord(re.nextRecordId());
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteInputStream);
            int sound = dataInputStream.readInt();
            boolean leds = dataInputStream.readBoolean();
            boolean viewAll = dataInputStream.readBoolean();
            int serverPort = dataInputStream.readInt();
            boolean AutoLogin = dataInputStream.readBoolean();
            boolean Vibra = dataInputStream.readBoolean();
            String GSServ = dataInputStream.readUTF();
            String GSNick = dataInputStream.readUTF();

            int gmt = dataInputStream.readInt();
            int gmtl = dataInputStream.readInt();
            boolean antispam = dataInputStream.readBoolean();
            int priority = dataInputStream.readInt();
            htbl.put("Sound", new Integer(sound));
            htbl.put("Leds", new Boolean(leds));
            htbl.put("viewAll", new Boolean(viewAll));
            htbl.put("serverPort", new Integer(serverPort));
            htbl.put("AutoLogin", new Boolean(AutoLogin));
            htbl.put("Vibra", new Boolean(Vibra));
            htbl.put("GSServ", new String(GSServ));
            htbl.put("GSNick", new String(GSNick));
            htbl.put("gmt", new Integer(gmt));
            htbl.put("gmtl", new Integer(gmtl));
            htbl.put("antispam", new Boolean(antispam));
            htbl.put("priority", new Integer(priority));
        } catch (EOFException e)
        {
            e.printStackTrace();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            contactsStore.closeRecordStore();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        return htbl;
    }
}
