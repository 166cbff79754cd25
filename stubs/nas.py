#!/usr/bin/python3
"""Stand-in NAS for tests and hand runs; it is not a real NAS.

Answers RADIUS Disconnect-Request and CoA-Request (RFC 5176) on a UDP port and, after a
disconnect, sends the Accounting-Request Stop a real NAS would.

Usage: nas.py SECRET [HOST:]PORT NAS-IDENTIFIER [ACCT_HOST:ACCT_PORT]   (HOST 127.0.0.1 by default)
Stdin: a line for each session the NAS holds: "<NAS-Port> <Acct-Session-Id> [<User-Name>]".
Rule: a request naming a held NAS-Port (and, if it carries an Acct-Session-Id, that session's)
gets ACK, any other NAK with Error-Cause 503. After a Disconnect-ACK the session is forgotten and,
with ACCT_HOST:ACCT_PORT, a Stop is sent: User-Name, NAS-Port, NAS-Identifier, Acct-Session-Id,
Acct-Session-Time (seconds since the line was read), Acct-Terminate-Cause=Admin-Reset; it is
sent again every 2 s, up to 5 times, until answered.
Stdout, a line a request: "Disconnect-Request|CoA-Request <port> <id> ACK|NAK",
"Accounting-Stop <port> <id> answered|no answer".
"""
import hashlib, os, socket, struct, sys, threading, time

secret = sys.argv[1].encode()
host, _, port = sys.argv[2].rpartition(':')
identifier = sys.argv[3].encode()
acct = sys.argv[4].rsplit(':', 1) if len(sys.argv) > 4 else None
sessions = {}  # NAS-Port -> (Acct-Session-Id, User-Name, time the line was read)


def read_sessions():
    for line in sys.stdin:
        fields = line.split()
        if len(fields) >= 2:
            sessions[fields[0]] = (fields[1], fields[2] if len(fields) > 2 else None, time.time())


def attrs(data):
    result, pos = {}, 20
    while pos + 2 <= len(data) and data[pos + 1] >= 2:
        result.setdefault(data[pos], data[pos + 2:pos + data[pos + 1]])
        pos += data[pos + 1]
    return result


def packet(code, ident, auth, attributes):
    body = b''.join(struct.pack('BB', t, len(v) + 2) + v for t, v in attributes)
    head = struct.pack('!BBH', code, ident, 20 + len(body))
    return head + hashlib.md5(head + auth + body + secret).digest() + body


def send_stop(nas_port, sid, user, since):
    attributes = [(1, user.encode())] if user else []
    attributes += [(5, struct.pack('!I', int(nas_port))), (32, identifier), (44, sid.encode()), (40, struct.pack('!I', 2)),
                   (46, struct.pack('!I', int(time.time() - since))), (49, struct.pack('!I', 6))]
    request = packet(4, os.urandom(1)[0], bytes(16), attributes)
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.settimeout(2)
    answered = False
    for attempt in range(5):  # retransmitted, as by a real NAS, until answered
        s.sendto(request, (acct[0], int(acct[1])))
        try:
            answered = s.recv(4096)[0] == 5
            break
        except socket.timeout:
            pass
    print('Accounting-Stop %s %s %s' % (nas_port, sid, 'answered' if answered else 'no answer'), flush=True)


threading.Thread(target=read_sessions, daemon=True).start()
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind((host or '127.0.0.1', int(port)))
while True:
    data, peer = sock.recvfrom(4096)
    if len(data) < 20 or data[0] not in (40, 43):
        continue
    if hashlib.md5(data[:4] + bytes(16) + data[20:] + secret).digest() != data[4:20]:
        print('wrong authenticator from %s:%s' % peer, flush=True)
        continue
    a = attrs(data)
    nas_port = str(struct.unpack('!I', a[5])[0]) if 5 in a else ''
    sid = a[44].decode() if 44 in a else None
    held = sessions.get(nas_port)
    ok = held is not None and sid in (None, held[0])
    # Disconnect-Request 40 -> 41 ACK / 42 NAK, CoA-Request 43 -> 44 ACK / 45 NAK
    sock.sendto(packet(data[0] + (1 if ok else 2), data[1], data[4:20], [] if ok else [(101, struct.pack('!I', 503))]), peer)
    print('%s %s %s %s' % ('Disconnect-Request' if data[0] == 40 else 'CoA-Request', nas_port, sid or (held[0] if held else '-'),
                           'ACK' if ok else 'NAK'), flush=True)
    if ok and data[0] == 40:
        del sessions[nas_port]
        if acct:
            send_stop(nas_port, held[0], held[1], held[2])
