#!/usr/bin/env python3
"""Stand-in for the AldeRix server, which can't be reached from here: python3 stubs/server.py PORT
POST /metadata merges the JSON object sent into what it keeps for the X-Api-Key and X-Device-Id
headers, key by key, and answers with the result. GET /metadata answers with all it keeps, and
GET /beacons with beacons.json beside this file."""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BEACONS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "beacons.json")
metadata = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, value):
        body = json.dumps(value).encode()
        self.send_response(code)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/metadata":
            self.answer(200, metadata)
        elif self.path == "/beacons":
            with open(BEACONS) as f:
                self.answer(200, json.load(f))
        else:
            self.answer(404, {})

    def do_POST(self):
        if self.path != "/metadata":
            return self.answer(404, {})
        sent = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        device = metadata.setdefault(self.headers.get("X-Api-Key"), {}).setdefault(self.headers.get("X-Device-Id"), {})
        device.update(sent)
        self.answer(200, device)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
