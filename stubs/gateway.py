#!/usr/bin/env python3
"""Stand-in for the operator gateway http://proxy.example/index.sh/000000A/http/ (not the real one).

An HTTP proxy on a loopback port: a request for that prefix followed by a target
("host:port/path" or a whole "http://..." URL) is forwarded to the target with its method,
headers and body, and the target's status, headers (Location, Set-Cookie, ...) and body come
back unchanged; redirects are not followed. Any other absolute URL is forwarded as it is.
The MIDlet's JVM reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.

Usage: python3 stubs/gateway.py PORT
"""
import http.client
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIX = 'http://proxy.example/index.sh/000000A/http/'
HOP = {'connection', 'keep-alive', 'proxy-connection', 'transfer-encoding', 'te', 'trailer',
       'upgrade', 'proxy-authorization', 'host', 'content-length'}


def target_of(path):
    if path.startswith(PREFIX):
        path = path[len(PREFIX):]
        if not path.startswith(('http://', 'https://')):
            path = 'http://' + path
    return path


class Gateway(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def forward(self):
        url = urllib.parse.urlsplit(target_of(self.path))
        body = self.rfile.read(int(self.headers.get('Content-Length', 0) or 0))
        headers = {k: v for k, v in self.headers.items() if k.lower() not in HOP}
        path = (url.path or '/') + ('?' + url.query if url.query else '')
        try:
            conn = http.client.HTTPConnection(url.hostname, url.port or 80, timeout=30)
            conn.request(self.command, path, body if body or self.command == 'POST' else None, headers)
            resp = conn.getresponse()
            data = resp.read()
        except OSError as e:
            self.send_error(502, str(e))
            return
        self.send_response(resp.status, resp.reason)
        for k, v in resp.getheaders():
            if k.lower() not in HOP:
                self.send_header(k, v)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = forward

    def log_message(self, fmt, *args):
        sys.stderr.write('gateway: ' + (fmt % args) + '\n')


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Gateway).serve_forever()
