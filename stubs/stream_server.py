#!/usr/bin/env python3
"""Stand-in for a live stream server and the placeholder playlists' web host (no such server is
on this machine). It serves the files of a folder; a request whose query has stream=live gets the
station's source file looped at its bitrate, as a radio station sends it, for as long as the player
reads; /7.html is the SHOUTCAST-style status page of what it really streams: "current listeners,
stream status, peak listeners, max listeners, unique listeners, bitrate (kbit/s), song title".

    python3 stubs/stream_server.py [--port 8000] [--directory src/main/assets] [--source tone.ogg]
"""
import argparse
import functools
import http.server
import os
import struct
import threading
import time
import urllib.parse

MAX_LISTENERS = 32


class Station:
    def __init__(self, path):
        self.path = path
        self.lock = threading.Lock()
        self.current = self.peak = 0
        self.addresses = set()

    def bitrate(self):
        """The nominal bitrate in the Ogg Vorbis identification header, in kbit/s; 0 if none."""
        with open(self.path, 'rb') as f:
            data = f.read(4096)
        i = data.find(b'\x01vorbis')
        return struct.unpack_from('<i', data, i + 20)[0] // 1000 if i >= 0 else 0

    def status_page(self):
        on_air = os.path.isfile(self.path)
        with self.lock:
            figures = [self.current, int(on_air), self.peak, MAX_LISTENERS, len(self.addresses),
                       self.bitrate() if on_air else 0]
        title = os.path.splitext(os.path.basename(self.path))[0] if on_air else ''
        return '<html><body>%s,%s</body></html>' % (','.join(map(str, figures)), title)

    def tune_in(self, address):
        with self.lock:
            if self.current >= MAX_LISTENERS:
                return False
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)
            return True

    def tune_out(self):
        with self.lock:
            self.current -= 1


class Handler(http.server.SimpleHTTPRequestHandler):
    station = None

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path == '/7.html':
            self.answer(200, 'text/html', self.station.status_page().encode('utf-8'))
        elif 'stream=live' in url.query.split('&'):
            self.stream()
        else:
            super().do_GET()

    def answer(self, code, content_type, body):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        station = self.station
        if not os.path.isfile(station.path) or not station.tune_in(self.client_address[0]):
            self.answer(503, 'text/plain', b'Off the air or full\n')
            return
        try:
            self.send_response(200)
            self.send_header('Content-Type', self.guess_type(station.path))
            self.end_headers()
            with open(station.path, 'rb') as f:
                data = f.read()
            second = max(station.bitrate(), 16) * 1000 // 8
            while True:
                for start in range(0, len(data), second):
                    self.wfile.write(data[start:start + second])
                    self.wfile.flush()
                    time.sleep(1)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.tune_out()


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n\n')[0])
    parser.add_argument('--port', type=int, default=8000)
    parser.add_argument('--directory', default='src/main/assets')
    parser.add_argument('--source', default='tone.ogg', help="the station's file, in the folder")
    args = parser.parse_args()
    Handler.station = Station(os.path.join(args.directory, args.source))
    handler = functools.partial(Handler, directory=args.directory)
    http.server.ThreadingHTTPServer(('127.0.0.1', args.port), handler).serve_forever()


if __name__ == '__main__':
    main()
