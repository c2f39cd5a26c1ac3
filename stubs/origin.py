#!/usr/bin/env python3
"""A plain web site (an origin) for the README's start and the tests: serves a folder
(.wml as text/vnd.wap.wml), and three small endpoints to try forms, redirects and cookies on:
- /echo.wml, /echo.html: a page that lists the method, each field received (query or
  urlencoded body) and the Cookie header; "?set=NAME=VALUE" also answers a Set-Cookie, and
  "?enc=NAME" has the deck's XML prolog declare that encoding;
- /redirect?to=URL: 302 to URL.

Usage: python3 stubs/origin.py PORT [FOLDER]   (FOLDER defaults to stubs/site)
"""
import functools
import html
import mimetypes
import os
import sys
import urllib.parse
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

mimetypes.add_type('text/vnd.wap.wml', '.wml')


class Origin(SimpleHTTPRequestHandler):

    def echo(self, body):
        url = urllib.parse.urlsplit(self.path)
        fields = urllib.parse.parse_qsl(url.query) + urllib.parse.parse_qsl(body)
        if url.path == '/redirect':
            self.send_response(302)
            self.send_header('Location', dict(fields)['to'])
            self.send_header('Content-Length', '0')
            self.end_headers()
            return
        lines = ['method=' + self.command] + ['%s=%s' % f for f in fields if f[0] not in ('set', 'enc')]
        lines.append('cookie=' + self.headers.get('Cookie', ''))
        text = ''.join('<p>%s</p>' % html.escape(line) for line in lines)
        wml = url.path.endswith('.wml')
        enc = ' encoding="%s"' % dict(fields)['enc'] if 'enc' in dict(fields) else ''
        page = ('<?xml version="1.0"' + enc + '?><wml><card id="echo">%s</card></wml>' if wml
                else '<html><body>%s</body></html>') % text
        data = page.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'text/vnd.wap.wml' if wml else 'text/html; charset=utf-8')
        if 'set' in dict(fields):
            self.send_header('Set-Cookie', dict(fields)['set'] + '; Path=/')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.startswith(('/echo.', '/redirect')):
            self.echo('')
        else:
            super().do_GET()

    def do_POST(self):
        self.echo(self.rfile.read(int(self.headers.get('Content-Length', 0) or 0)).decode('utf-8'))


if __name__ == '__main__':
    folder = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'site')
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), functools.partial(Origin, directory=folder)).serve_forever()
