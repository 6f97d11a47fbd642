#!/usr/bin/env python3
"""Device stand-in (this machine has no dive computer): a pseudo-terminal that answers the tool's
serial protocol as a Ratio DC or wireless transmitter (WPT) would. It keeps its state while it runs
and computes every answer from it; dives come from the JSON data file given with --dives:
  [{"start": "2024-05-01T10:00:00Z", "mode": 0,
    "samples": [[runtime_s, depth_dm, temperature_dc], ...]}, ...]
Protocol: one "COMMAND [args]" line in, one "OK [data]" or "ERR code" line out; bytes as hex.
Prints the pseudo-terminal's path on its first line, then one line per change of its state."""
import argparse, datetime, json, os, pty, select, struct, sys, time, tty

EPOCH_2008 = 1199145600
HEADER = struct.Struct('<BHIIHiiHHHBBBBBBBBBHHBBIBBBHBBB')
SAMPLE = struct.Struct('<HIHhBBBBBBBBBHHHHHH16BBBBhH')

ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
ap.add_argument('--model', type=lambda s: int(s, 0), default=0x21, help='DcModel id (0x2010: WPT)')
ap.add_argument('--bootloader-id', type=int, default=1, help='DcBootloader id of the model (16: WPT)')
ap.add_argument('--firmware', default='50109016')
ap.add_argument('--serial', type=int, default=50285)
ap.add_argument('--language', type=int, default=0)
ap.add_argument('--owner', default='')
ap.add_argument('--radio', type=int, default=3)
ap.add_argument('--led', type=int, default=50)
ap.add_argument('--dives', help='JSON data file of the recorded dives')
ap.add_argument('--in-bootloader', action='store_true', help='start with the bootloader active')
ap.add_argument('--link', help='also make this path a link to the pseudo-terminal')
a = ap.parse_args()

wpt = a.bootloader_id == 16
state = dict(firmware=int(a.firmware), owner=a.owner, radio=a.radio, led=a.led,
             clock_offset=0, bootloader=a.in_bootloader)
dives = json.load(open(a.dives)) if a.dives else []
current = None  # dive whose header was asked last
upload = None


def header(d):
    s = d['samples']
    start = int(datetime.datetime.fromisoformat(d['start'].replace('Z', '+00:00')).timestamp())
    depths = [x[1] * 10 for x in s]  # cm
    return HEADER.pack(0, len(s), start, start - EPOCH_2008, 1013, 0, 0, max(depths, default=0), 0, 0,
                       30, 60, 90, 0, 30, 3, d.get('mode', 0), 0, 0, 0, 0, 5, 0, state['firmware'], 0, 0, 0,
                       sum(depths) // max(len(depths), 1), 0, 0, 0)


def sample(d, x):
    return SAMPLE.pack(400, x[0], x[1], x[2], 21, 0, 21, 0, 0, 90, 90, 0, d.get('mode', 0), 140,
                       0, 0, 99, 0, 0, *([0] * 16), 0, 0, 0, 0, 0)


def answer(line):
    global current, upload
    cmd, sep, arg = line.partition(' ')
    boot = state['bootloader']
    if cmd == 'BOOT':
        return 'OK %d' % a.bootloader_id if boot else 'ERR 1'
    if cmd.startswith('FW'):
        if not boot:
            return 'ERR 2'
        if cmd == 'FWBEGIN':
            upload = bytearray()
        elif cmd == 'FWDATA' and upload is not None:
            upload += bytes.fromhex(arg)
        elif cmd == 'FWEND' and upload is not None:
            head = bytes(upload).split(b'\n', 1)[0].decode('ascii', 'replace').split()
            upload = None
            if len(head) != 3 or head[0] != 'RATIOFW' or int(head[1]) != a.bootloader_id:
                return 'ERR 70'
            state['firmware'] = int(head[2])
            state['bootloader'] = False
            print('firmware', state['firmware'], flush=True)
        else:
            return 'ERR 2'
        return 'OK'
    if boot:
        return 'ERR 1'
    if cmd == 'INFO':
        return 'OK %d %08d %d %d' % (a.model, state['firmware'], a.serial, a.language)
    if cmd == 'BOOTLOADER':
        state['bootloader'] = True
        return 'OK'
    if cmd == 'CLOCK':
        if arg:
            state['clock_offset'] = int(arg) - int(time.time())
            print('clock', int(arg), flush=True)
            return 'OK'
        return 'OK %d' % (int(time.time()) + state['clock_offset'])
    if cmd in ('RADIO', 'LED'):
        key = cmd.lower()
        if cmd == 'LED' and not wpt:
            return 'ERR 2'
        if arg:
            state[key] = int(arg)
            print(key, state[key], flush=True)
            return 'OK'
        return 'OK %d' % state[key]
    if wpt:
        return 'ERR 2'
    if cmd == 'OWNER':
        if sep:
            state['owner'] = bytes.fromhex(arg).decode('utf-8')
            print('owner', state['owner'], flush=True)
            return 'OK'
        return 'OK ' + state['owner']
    if cmd == 'DIVES':
        return 'OK 1 %d' % len(dives) if dives else 'ERR 88'
    if cmd == 'HDR':
        if not dives:
            return 'ERR 88'
        n = int(arg)
        if not 1 <= n <= len(dives):
            return 'ERR 95'
        current = dives[n - 1]
        return 'OK ' + header(current).hex()
    if cmd == 'SMP':
        if current is None:
            return 'ERR 89'
        n = int(arg)
        return ('OK ' + b''.join(sample(current, x) for x in current['samples'][n - 1:n + 2]).hex()).strip()
    return 'ERR 3'


master, slave = pty.openpty()
tty.setraw(slave)
path = os.ttyname(slave)
if a.link:
    if os.path.lexists(a.link):
        os.remove(a.link)
    os.symlink(path, a.link)
print(path, flush=True)
buf = b''
while True:
    select.select([master], [], [])
    try:
        buf += os.read(master, 4096)
    except OSError:
        time.sleep(0.05)
        continue
    while b'\n' in buf:
        line, buf = buf.split(b'\n', 1)
        line = line.rstrip(b'\r').decode('ascii', 'replace')
        if line:
            os.write(master, (answer(line) + '\n').encode('ascii'))
