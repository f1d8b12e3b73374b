#!/usr/bin/env python3
# Stand-in for the ICQ gateway (transport) that the client registers with and searches:
# the ICQ network no longer exists. It is an XMPP component (XEP-0114, jabber:component:accept)
# that keeps its users in memory. Python 3 standard library only.
#
# Usage: icq_gateway.py [--host 127.0.0.1] [--port 5347] [--domain icq.localhost] [--secret gatewaysecret]
# (or env ICQ_GW_HOST, ICQ_GW_PORT, ICQ_GW_DOMAIN, ICQ_GW_SECRET). Prints "ready" once connected.
import argparse
import hashlib
import os
import secrets
import socket
import sys
import time
import traceback
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape, quoteattr

STANZAS = 'urn:ietf:params:xml:ns:xmpp-stanzas'
REGISTER, SEARCH = 'jabber:iq:register', 'jabber:iq:search'
SEARCH_FIELDS = ('username', 'email', 'nick', 'first', 'last')
REG_INSTRUCTIONS = 'Enter your ICQ number (UIN) and password. The nick is optional.'
SEARCH_INSTRUCTIONS = 'Fill in one or more fields to search for ICQ users.'


def tag(tag_, body='', **attrs):
    """Serialise one element; attribute names may end in '_' (from_ -> from), body is raw XML."""
    a = ''.join(' %s=%s' % (k.rstrip('_'), quoteattr(v)) for k, v in attrs.items() if v is not None)
    return '<%s%s>%s</%s>' % (tag_, a, body, tag_) if body else '<%s%s/>' % (tag_, a)


def text(name, value):
    return tag(name, escape(value or ''))


def split(qname):
    """'{ns}local' -> ('ns', 'local')."""
    return tuple(qname[1:].split('}', 1)) if qname.startswith('{') else ('', qname)


def bare(jid):
    return (jid or '').split('/', 1)[0]


class Gateway:
    def __init__(self, sock, domain, secret):
        self.sock, self.domain, self.secret = sock, domain, secret
        self.users = {}      # bare JID of the Jabber account -> its stored registration fields
        self.online = set()  # bare JIDs that have sent available presence to the gateway

    def send(self, data):
        self.sock.sendall(data.encode('utf-8'))

    def reply(self, iq, body=''):
        self.send(tag('iq', body, type='result', to=iq.get('from'), from_=iq.get('to'), id=iq.get('id')))

    def error(self, iq, code, etype, condition):
        err = tag('error', tag(condition, xmlns=STANZAS), code=str(code), type=etype)
        self.send(tag('iq', err, type='error', to=iq.get('from'), from_=iq.get('to'), id=iq.get('id')))

    def user_by_name(self, username):
        for owner, fields in self.users.items():
            if fields.get('username', '').lower() == username.lower():
                return owner, fields
        return None, None

    # --- stanzas -------------------------------------------------------------------------------
    def handle(self, el):
        kind = split(el.tag)[1]
        if kind == 'iq' and el.get('type') in ('get', 'set'):
            self.on_iq(el)
        elif kind == 'presence':
            self.on_presence(el)

    def on_iq(self, iq):
        child = iq[0] if len(iq) else None
        ns, name = split(child.tag) if child is not None else ('', '')
        node = iq.get('to', '').split('@', 1)[0] if '@' in iq.get('to', '') else ''
        typ, who = iq.get('type'), bare(iq.get('from'))
        if ns == REGISTER and typ == 'get':
            self.register_form(iq, who)
        elif ns == REGISTER:
            self.register_set(iq, child, who)
        elif ns == SEARCH and typ == 'get':
            fields = text('instructions', SEARCH_INSTRUCTIONS) + ''.join(tag(f) for f in SEARCH_FIELDS)
            self.reply(iq, tag('query', fields, xmlns=SEARCH))
        elif ns == SEARCH:
            self.search(iq, child)
        elif ns == 'vcard-temp' and typ == 'get' and node:
            fields = self.user_by_name(node)[1]
            if fields is None:
                self.error(iq, 404, 'cancel', 'item-not-found')
            else:
                self.reply(iq, tag('vCard', text('NICKNAME', fields.get('nick')), xmlns='vcard-temp'))
        elif ns == 'jabber:iq:version' and typ == 'get':
            body = text('name', 'ICQ gateway stand-in') + text('version', '1.0')
            self.reply(iq, tag('query', body, xmlns=ns))
        elif ns == 'http://jabber.org/protocol/disco#info' and typ == 'get':
            body = tag('identity', category='gateway', type='icq', name='ICQ Transport')
            body += ''.join(tag('feature', var=v) for v in (REGISTER, SEARCH, 'vcard-temp', 'jabber:iq:version'))
            self.reply(iq, tag('query', body, xmlns=ns))
        else:
            self.error(iq, 501, 'cancel', 'feature-not-implemented')

    def register_form(self, iq, who):
        fields = self.users.get(who)
        body = text('instructions', REG_INSTRUCTIONS)
        if fields is not None:
            body += tag('registered')
        body += text('username', (fields or {}).get('username')) + tag('password')
        body += text('nick', (fields or {}).get('nick')) + text('key', secrets.token_hex(8))
        self.reply(iq, tag('query', body, xmlns=REGISTER))

    def register_set(self, iq, query, who):
        given = {split(c.tag)[1]: (c.text or '').strip() for c in query}
        if 'remove' in given:
            self.users.pop(who, None)
            self.online.discard(who)
            return self.reply(iq)
        if not given.get('username') or not given.get('password'):
            return self.error(iq, 406, 'modify', 'not-acceptable')
        given.pop('key', None)
        given.pop('instructions', None)
        fields = {f: '' for f in SEARCH_FIELDS}
        fields.update(given)
        self.users[who] = fields
        self.reply(iq)

    def search(self, iq, query):
        wanted = {}
        for c in query:
            name, value = split(c.tag)[1], (c.text or '').strip()
            if name in SEARCH_FIELDS and value:
                wanted[name] = value.lower()
        items = ''
        for owner, fields in self.users.items():
            if all(v in fields.get(f, '').lower() for f, v in wanted.items()):
                body = ''.join(text(f, fields.get(f)) for f in ('email', 'nick', 'first', 'last'))
                body += text('status', 'online' if owner in self.online else 'offline')
                body += text('authreq', 'no')
                items += tag('item', body, jid='%s@%s' % (fields['username'], self.domain))
        self.reply(iq, tag('query', items, xmlns=SEARCH))

    def on_presence(self, pres):
        typ, to, who = pres.get('type'), pres.get('to', ''), bare(pres.get('from'))
        if typ in ('subscribe', 'probe'):
            if typ == 'subscribe':
                self.send(tag('presence', type='subscribed', to=who, from_=bare(to)))
            self.send(tag('presence', to=who, from_=bare(to)))
        elif bare(to) == self.domain and typ is None:
            self.online.add(who)
        elif bare(to) == self.domain and typ == 'unavailable':
            self.online.discard(who)

    # --- stream --------------------------------------------------------------------------------
    def run(self):
        self.send("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept' "
                  "xmlns:stream='http://etherx.jabber.org/streams' to=%s>" % quoteattr(self.domain))
        parser, depth, root = ET.XMLPullParser(events=('start', 'end')), 0, None
        while True:
            data = self.sock.recv(65536)
            if not data:
                return 'connection closed'
            parser.feed(data)
            for event, el in parser.read_events():
                if event == 'start':
                    depth += 1
                    if depth == 1:
                        root = el
                        digest = hashlib.sha1((el.get('id', '') + self.secret).encode('utf-8')).hexdigest()
                        self.send(text('handshake', digest))
                    continue
                depth -= 1
                if depth == 0:
                    return 'stream closed by server'
                if depth == 1:
                    kind = split(el.tag)[1]
                    if kind == 'handshake':
                        print('ready: connected as %s' % self.domain, flush=True)
                    elif kind == 'error':
                        return 'stream error: ' + ' '.join(split(c.tag)[1] for c in el)
                    else:
                        try:
                            self.handle(el)
                        except Exception:  # a bad stanza must not take the gateway down
                            traceback.print_exc()
                            sys.stdout.flush()
                    root.remove(el)


def main():
    env = os.environ.get
    ap = argparse.ArgumentParser(description='ICQ gateway stand-in (XEP-0114 component)')
    ap.add_argument('--host', default=env('ICQ_GW_HOST', '127.0.0.1'))
    ap.add_argument('--port', type=int, default=int(env('ICQ_GW_PORT', '5347')))
    ap.add_argument('--domain', default=env('ICQ_GW_DOMAIN', 'icq.localhost'))
    ap.add_argument('--secret', default=env('ICQ_GW_SECRET', 'gatewaysecret'))
    args = ap.parse_args()
    for attempt in range(30):
        try:
            sock = socket.create_connection((args.host, args.port), timeout=5)
            break
        except OSError as e:
            print('connect %s:%d failed (%s), retrying' % (args.host, args.port, e), flush=True)
            time.sleep(1)
    else:
        sys.exit('cannot connect to %s:%d' % (args.host, args.port))
    sock.settimeout(None)
    why = Gateway(sock, args.domain, args.secret).run()
    print(why, flush=True)
    sys.exit(0 if why == 'stream closed by server' else 1)


if __name__ == '__main__':
    main()
