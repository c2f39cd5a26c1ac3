#!/usr/bin/env python3
"""Stand-in for the proxy server (not the real one): assignment host, page server, phone-number
server and sync host in one small program, speaking the formats that PageLoader reads.

- POST <assign .../>  -> 200 with headers "assign: 127.0.0.1:PORT" and
  "phone-number-server: 127.0.0.1:PORT:/phone".
- GET /phone          -> headers HTTP_PHONE_NUMBER and HTTP_USER_AGENT.
- POST <sync ...>     -> header "sync: ok" (the counts are printed).
- POST <req ...>      -> fetches <uri> from its origin (a <uri> through the operator gateway
  is fetched from the target after its prefix; the <f> pairs sent by the form's method, the
  <cookie> pairs sent as a Cookie header), and answers application/xml: the header pairs,
  the markers (page URL, serial number, pragma) and the page as a page block, then the
  page's images as image parts. A WML origin page is answered with "directwap" alone, unless
  its XML prolog declares an encoding other than UTF-8, ISO-8859-1 or US-ASCII: such a deck
  is read in that charset (as ISO-8859-1 where Python does not know it) and sent as the page
  stream like an HTML page (card text, br, p, a href, img, input, select).
  A page stream longer than 1024 bytes goes compressed (20001); one longer than 6000 bytes
  goes in two halves: the first with "remain: 1" and a "reqid", the rest when asked again
  with that reqid.
- Each phone (its SN, handed to a new phone in its first answer) has a cookie jar
  (http.cookiejar), filled from every answer fetched for it, redirects included, and sent with
  its later requests (where the phone sends no <cookie> of its own), unless the request's
  <display> says cookies="false".
- HTML subset: text (white space between two inline parts, such as links, b, i, images and
  fields, as one space), br, p/div/h1-h6, b/strong, i/em, small (grey), ul/ol/li, blockquote,
  tr, a href, a name, img, form, input (text, password, checkbox, radio, hidden, submit,
  reset, button, image), select/option, textarea.
- Server commands ride in the origin page as <meta name="x-command" content="NAME VALUE">,
  e.g. content="favorec Home|http://127.0.0.1:8000/a.wml"; <meta name="pragma"
  content="true"> sends the pragma marker.
- Given a second port, the first only assigns: a page request that reaches it is answered
  with "redirect: 127.0.0.1:SECOND", where pages are served.

Usage: python3 stubs/proxyserver.py PORT [PAGE_PORT]
"""
import codecs
import html
import http.cookiejar
import io
import random
import re
import struct
import sys
import threading
import urllib.error
import urllib.parse
import urllib.request
import xml.etree.ElementTree as ET
import zlib
from html.parser import HTMLParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORTS = [int(p) for p in sys.argv[1:3]]
PAGE_PORT = PORTS[-1]
GATEWAY = 'http://proxy.example/index.sh/000000A/http/'
SPLIT = 6000
COMPRESS = 1024
parts = {}      # seq id -> request parts so far
remains = {}    # reqid -> (ops of the rest of the page, images)
jars = {}       # SN -> the cookies of the sites fetched for that phone
lock = threading.Lock()
direct = urllib.request.build_opener(urllib.request.ProxyHandler({}))


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def raw(s):
    return utf(s)      # Util.readBytes: an unsigned two-byte length, then the bytes


def tag(op, slots=None, ints=None, flags=(), small=None):
    """An opening tag: op alone, or op+60 and its attributes ended by -1."""
    if not (slots or ints or flags or small):
        return struct.pack('>b', op)
    out = struct.pack('>b', op + 60)
    for i, v in (slots or {}).items():
        if v is not None:
            out += struct.pack('>b', 80 + i) + raw(v)
    for i, v in (ints or {}).items():
        out += struct.pack('>bi', 60 + i, v)
    for i in flags:
        out += struct.pack('>b', 40 + i)
    for i, v in (small or {}).items():
        out += struct.pack('>bb', 20 + i, v)
    return out + struct.pack('>b', -1)


def close(op):
    return struct.pack('>b', -op)


def image_size(data):
    if data[:8] == b'\x89PNG\r\n\x1a\n':
        return struct.unpack('>II', data[16:24])
    if data[:4] == b'GIF8':
        return struct.unpack('<HH', data[6:10])
    return 0, 0


INPUT_TYPES = {'text': 0, 'password': 1, 'checkbox': 2, 'radio': 3, 'hidden': 4, 'submit': 5,
               'reset': 6, 'button': 7, 'image': 8}
INLINE = ('a', 'b', 'strong', 'i', 'em', 'small', 'img', 'input', 'select', 'textarea')
SIMPLE = {'b': 8, 'strong': 8, 'i': 10, 'em': 10, 'p': 11, 'div': 11, 'blockquote': 13,
          'ul': 7, 'ol': 9, 'li': 5, 'tr': 30, 'small': 27}


class Page(HTMLParser):
    """Turns HTML into page-stream items (one bytes object each) and the images it names."""

    def __init__(self, url, fetch_images):
        super().__init__(convert_charrefs=True)
        self.url, self.fetch_images = url, fetch_images
        self.ops, self.images, self.title, self.pragma = [], [], '', False
        self.skip, self.in_title, self.pre = 0, False, False
        self.gap, self.after_inline = False, False   # white space since an inline part

    def space(self, inline):
        """One space for the white space between two inline parts; a block part drops it."""
        if inline and self.gap and self.after_inline:
            self.ops.append(struct.pack('>b', 0) + raw(' '))
        self.gap, self.after_inline = False, inline

    def abs(self, href):
        return urllib.parse.urljoin(self.url, href or '')

    def handle_starttag(self, name, attrs):
        a = {k: (v if v is not None else '') for k, v in attrs}
        self.space(name in INLINE)
        if name in ('script', 'style'):
            self.skip += 1
        elif name == 'title':
            self.in_title = True
        elif name == 'meta' and a.get('name') == 'x-command':
            cmd, _, value = a.get('content', '').partition(' ')
            self.ops.append(tag(19, {0: cmd, 1: value}))
        elif name == 'meta' and a.get('name') == 'pragma':
            self.pragma = a.get('content', '').lower() == 'true'
        elif name == 'br':
            self.ops.append(struct.pack('>b', 32))
        elif name in ('h1', 'h2', 'h3', 'h4', 'h5', 'h6'):
            self.ops += [tag(11), tag(8)]
        elif name in SIMPLE:
            self.ops.append(tag(SIMPLE[name]))
        elif name == 'td':
            self.ops.append(struct.pack('>b', 0) + raw(' '))
        elif name == 'a' and 'href' in a:
            self.ops.append(tag(4, {0: self.abs(a['href'])}))
        elif name == 'a' and 'name' in a:
            self.ops.append(tag(34, {0: a['name']}))
        elif name == 'img':
            self.ops.append(self.image(a.get('src'), a.get('alt', ''), a))
        elif name == 'form':
            post = a.get('method', 'get').lower() == 'post'
            self.ops.append(tag(3, {0: self.abs(a.get('action', '')), 1: a.get('enctype'),
                                    2: a.get('accept-charset')}, small={0: 1 if post else 0}))
        elif name == 'input':
            t = INPUT_TYPES.get(a.get('type', 'text').lower(), 0)
            slots = {2: a.get('title'), 3: a.get('value'), 4: a.get('name')}
            ints = {2: int(a.get('size', 0) or 0), 3: int(a.get('maxlength', 0) or 0)}
            flags = [0] if 'checked' in a else []
            if 'disabled' in a:
                flags.append(1)
            if t == 8:
                src = self.abs(a.get('src'))
                data = self.load(src)
                w, h = image_size(data) if data else (0, 0)
                slots.update({0: src, 1: a.get('alt', '')})
                ints = {0: w, 1: h}
                if data:
                    self.images.append((src + '#%d,%d' % (w, h), data))
            self.ops.append(tag(12, slots, ints, flags, {1: t}))
        elif name == 'select':
            self.ops.append(tag(14, {0: a.get('title'), 4: a.get('name')},
                                flags=[1] if 'multiple' in a else []))
        elif name == 'option':
            self.ops.append(tag(16, {0: a.get('value')}, flags=[0] if 'selected' in a else []))
        elif name == 'textarea':
            self.ops.append(tag(18, {0: a.get('title'), 4: a.get('name')},
                                {0: int(a.get('rows', 2) or 2), 1: int(a.get('cols', 20) or 20)}))
        elif name == 'pre':
            self.pre = True

    def handle_endtag(self, name):
        if name not in INLINE:
            self.space(False)
        if name in ('script', 'style'):
            self.skip -= 1
        elif name == 'title':
            self.in_title = False
        elif name in ('h1', 'h2', 'h3', 'h4', 'h5', 'h6'):
            self.ops += [close(8), close(11)]
        elif name in SIMPLE:
            self.ops.append(close(SIMPLE[name]))
        elif name == 'a':
            self.ops.append(close(4))
        elif name in ('form', 'select', 'option', 'textarea'):
            self.ops.append(close({'form': 3, 'select': 14, 'option': 16, 'textarea': 18}[name]))
        elif name == 'pre':
            self.pre = False

    def handle_data(self, data):
        if self.skip:
            return
        if self.in_title:
            self.title += data
            return
        if self.pre:
            lines = data.split('\n')
            for i, line in enumerate(lines):
                if line:
                    self.ops.append(struct.pack('>b', 0) + raw(line))
                if i < len(lines) - 1:
                    self.ops.append(struct.pack('>b', 32))
            return
        text = ' '.join(data.split())
        if data[:1].isspace() and text:
            text = ' ' + text
        if data[-1:].isspace() and text:
            text += ' '
        if text.strip():
            self.space(True)
            self.ops.append(struct.pack('>b', 0) + raw(text))
        elif data:
            self.gap = True

    def load(self, src):
        if not self.fetch_images or not src:
            return None
        try:
            return direct.open(src, timeout=20).read()
        except (OSError, ValueError):
            return None

    def image(self, src, alt, a):
        src = self.abs(src)
        data = self.load(src)
        w, h = image_size(data) if data else (0, 0)
        w = int(a.get('width', w) or w)
        h = int(a.get('height', h) or h)
        if data:
            self.images.append((src + '#%d,%d' % (w, h), data))
        return tag(6, {0: src, 1: alt}, {0: w, 1: h})


def block(ops, title, images):
    stream = b''.join(ops) + close(26)
    if len(stream) > COMPRESS:
        body = zlib.compress(stream)
        out = struct.pack('>i', 20001)
    else:
        body = stream
        out = struct.pack('>i', 1)
    out += struct.pack('>i', 0) + utf(title) + struct.pack('>ii', len(body), len(images)) + body
    for key, data in images:
        out += struct.pack('>ii', 2, len(data)) + utf(key) + data
    return out + struct.pack('>i', -1)


def headers(pairs):
    return struct.pack('>i', len(pairs)) + b''.join(utf(k) + utf(v) for k, v in pairs)


def page_request(req, port):
    """The answer to a <req>: the body of the response, and its page URL."""
    if len(PORTS) > 1 and port != PAGE_PORT:
        return headers([('redirect', '127.0.0.1:%d' % PAGE_PORT)]), None
    reqid = req.get('reqid')
    if reqid and reqid in remains:
        ops, title, images = remains.pop(reqid)
        return headers([('remain', '0')]) + block(ops, title, images), None
    uri = req.findtext('uri') or ''
    sn = req.get('SN') or 'SN%08d' % random.randrange(10 ** 8)
    display = req.find('display')
    opener = direct
    if display is None or display.get('cookies') != 'false':
        opener = urllib.request.build_opener(urllib.request.ProxyHandler({}), urllib.request.HTTPCookieProcessor(
            jars.setdefault(sn, http.cookiejar.CookieJar())))
    if uri.startswith(GATEWAY):
        uri = uri[len(GATEWAY):]
    if '://' not in uri:
        uri = 'http://' + uri
    form = req.find('f')
    data, url = None, uri
    if form is not None:
        query = urllib.parse.urlencode([(nv.findtext('n') or '', nv.findtext('v') or '')
                                        for nv in form.findall('nv')])
        if (form.get('method') or 'get').lower() == 'post':
            data = query.encode('utf-8')
        else:
            url = uri + ('&' if '?' in uri else '?') + query
    request = urllib.request.Request(url, data)
    cookie = req.findtext('cookie')
    if cookie:
        request.add_header('Cookie', ';'.join(p for p in cookie.split(';')
                                              if p and not p.strip().startswith(('domain=', 'path='))))
    try:
        resp = opener.open(request, timeout=20)
        status, body, ctype = 200, resp.read(), resp.headers.get('Content-Type', '')
        final, set_cookie = resp.geturl(), resp.headers.get('Set-Cookie')
    except urllib.error.HTTPError as e:
        status, body, ctype, final, set_cookie = e.code, e.read(), 'text/html', url, None
        body = ('<p>%d %s</p>' % (e.code, e.reason)).encode() + body
    except (OSError, ValueError) as e:
        status, body, ctype, final, set_cookie = 0, ('<p>%s</p>' % html.escape(str(e))).encode(), 'text/html', url, None
    if 'wml' in ctype:
        declared = re.match(rb'<\?xml[^>]*encoding=["\']([^"\']*)', body)
        charset = declared.group(1).decode('latin-1') if declared else 'utf-8'
        try:
            known = codecs.lookup(charset).name
        except LookupError:
            known, charset = None, 'iso-8859-1'
        if known in ('utf-8', 'iso8859-1', 'ascii'):
            return headers([('directwap', '1')]), final
        ctype = 'text/html; charset=' + charset
    fetch_images = display is None or display.get('images', '1') != '0'
    page = Page(final, fetch_images)
    if ctype.startswith('image/'):
        page.feed('<img src="%s">' % final)
    else:
        charset = ctype.partition('charset=')[2].split(';')[0].strip() or 'utf-8'
        page.feed(body.decode(charset, 'replace'))
    pairs = [('ext', 'stub'), ('pageinfo', 'p%d' % random.randrange(1 << 30))]
    if set_cookie:
        pairs.append(('cookie', set_cookie))
    ops, rest = page.ops, None
    if sum(len(o) for o in ops) > SPLIT:
        half = len(ops) // 2
        ops, rest = ops[:half], ops[half:]
        reqid = 'r%d' % random.randrange(1 << 30)
        remains[reqid] = (rest, page.title, page.images)
        pairs += [('remain', '1'), ('reqid', reqid)]
    markers = struct.pack('>b', 0) + utf(final)
    if not req.get('SN'):
        markers += struct.pack('>b', 1) + utf(sn)
    if page.pragma:
        markers += struct.pack('>b', 2) + utf('true')
    markers += struct.pack('>b', -1)
    return headers(pairs) + markers + block(ops, page.title or '', [] if rest else page.images), final


class ProxyServer(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def answer(self, body=b'', ctype='application/xml', extra=()):
        self.send_response(200)
        self.send_header('Content-Type', ctype)
        for k, v in extra:
            self.send_header(k, v)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.startswith('/phone'):
            self.answer(b'', 'text/plain', [('HTTP_PHONE_NUMBER', '15550100'),
                                            ('HTTP_USER_AGENT', 'WebClient-Phone/1.0')])
        else:
            self.send_error(404)

    def do_POST(self):
        text = self.rfile.read(int(self.headers.get('Content-Length', 0) or 0)).decode('utf-8', 'replace')
        seq = self.headers.get('seq')
        if seq:
            sid, index, last = seq.split(',')
            with lock:
                parts.setdefault(sid, {})[int(index)] = text
                if last != '-1':
                    return self.answer(b'')
                got = parts.pop(sid)
            text = ''.join(got[i] for i in sorted(got))
        port = self.server.server_address[1]
        if text.startswith('<assign'):
            self.answer(b'', 'text/plain', [('assign', '127.0.0.1:%d' % PORTS[0]),
                                            ('phone-number-server', '127.0.0.1:%d:/phone' % port)])
        elif text.startswith('<sync'):
            counts = {nv.findtext('n'): nv.findtext('v') for nv in ET.fromstring(text).iter('nv')}
            print('sync', counts, flush=True)
            self.answer(b'', 'text/plain', [('sync', 'ok')])
        elif text.startswith('<req'):
            body, url = page_request(ET.fromstring(text), port)
            print('page', url, flush=True)
            self.answer(body)
        else:
            self.send_error(400)

    def log_message(self, fmt, *args):
        sys.stderr.write('proxyserver: ' + (fmt % args) + '\n')


if __name__ == '__main__':
    servers = [ThreadingHTTPServer(('127.0.0.1', p), ProxyServer) for p in PORTS]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    servers[0].serve_forever()
