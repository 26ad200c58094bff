#!/usr/bin/env python3
"""Stand-in for the farm vendor's API server, which can't be had here; serves on 127.0.0.1.
Usage: api_server.py DATA_FILE [PORT]; port 0 takes a free one, and the port is printed first.
The data file holds the known refresh tokens and, under "TYPE/ID", each device's readings and
status; a picture reading (dataType 11) names a photo file beside the data file."""
import json, os, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(sys.argv[1], encoding='utf-8') as f:
    DATA = json.load(f)
FOLDER = os.path.dirname(os.path.abspath(sys.argv[1]))
access_tokens = set()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, kind='application/json; charset=utf-8'):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode())
        if self.path != '/api/token/refresh':
            return self.reply(404, {'error': 'not found'})
        if form.get('refreshToken', [''])[0] not in DATA['refreshTokens']:
            return self.reply(401, {'error': 'unknown refresh token'})
        token = secrets.token_hex(16)
        access_tokens.add(token)
        self.reply(200, {'accessToken': token})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith('/photos/'):
            path = os.path.join(FOLDER, os.path.basename(url.path))
            if not os.path.isfile(path):
                return self.reply(404, {'error': 'no such photo'})
            with open(path, 'rb') as f:
                return self.reply(200, f.read(), 'image/png')
        if self.headers.get('Authorization', '')[7:] not in access_tokens:
            return self.reply(401, {'error': 'invalid access token'})
        query = parse_qs(url.query)
        device = DATA['devices'].get(query.get('deviceType', [''])[0] + '/' + query.get('deviceID', [''])[0])
        if device is None:
            return self.reply(404, {'error': 'unknown device'})
        if url.path == '/api/device/status':
            return self.reply(200, {'status': device['status']})
        if url.path != '/api/device/latestData':
            return self.reply(404, {'error': 'not found'})
        readings = [dict(r) for r in device['readings']]
        for r in readings:
            if r['dataType'] == '11':
                r['value'] = 'http://%s/photos/%s' % (self.headers['Host'], r['value'])
        self.reply(200, {'data': readings})


server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 8080), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
