#!/usr/bin/env python3
"""Stand-in for the operator's portal server (not available here), on this machine.

Serves the portal page (index.html) and the other files of this folder, and the feed API that the
app's home-screen feeds read, computing each answer from the request and the feeds data file:

  GET api/feeds?client_id=&api_key=&auth_key=&device=&device_uid=&lang=     the feed list
  GET api/feeds/detail?id=&client_id=&api_key=&auth_key=&...                 one feed's items

A wrong client id or API key gives error 1, a missing auth key error 2, an unknown feed error 3.

  python3 stubs/portal/server.py [--port 8099] [--feeds stubs/portal/feeds.json]
"""
import argparse
import json
import os
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def feed_api(path, query, data):
    """The answer of the feed API to one request."""
    param = lambda name: query.get(name, [None])[0]
    if param("client_id") != str(data["client_id"]) or param("api_key") != data["api_key"]:
        return {"error": 1, "error_message": "invalid client id or API key"}
    if not param("auth_key"):
        return {"error": 2, "error_message": "auth key required"}
    if path == "/api/feeds":
        return {"error": 0, "error_message": None, "feeds": data["feeds"]}
    items = data["details"].get(param("id") or "")
    if items is None:
        return {"error": 3, "error_message": "unknown feed"}
    return {"error": 0, "error_message": None, "feed": items}


class PortalHandler(SimpleHTTPRequestHandler):
    feeds_file = os.path.join(HERE, "feeds.json")

    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=HERE, **kwargs)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path not in ("/api/feeds", "/api/feeds/detail"):
            return super().do_GET()
        with open(self.feeds_file, encoding="utf-8") as f:
            data = json.load(f)
        body = json.dumps(feed_api(url.path, parse_qs(url.query), data)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Portal server stand-in")
    parser.add_argument("--port", type=int, default=8099)
    parser.add_argument("--feeds", default=PortalHandler.feeds_file, help="the feeds data file")
    args = parser.parse_args()
    PortalHandler.feeds_file = os.path.abspath(args.feeds)
    server = ThreadingHTTPServer(("localhost", args.port), PortalHandler)
    print(f"Portal stand-in on http://localhost:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
