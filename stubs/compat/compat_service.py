#!/usr/bin/env python3
"""Stand-in for the compatibility service that CompatibilityListActivity calls (compat.php).
   action=get&subaction=confirmed -> JSON array of the confirmed entries of the data file
   action=add&name=..&version=..&type=..&rating=..&issues=.. -> stores a new, unconfirmed entry with the next _id
The data file is a plain JSON array of {name, version, type, rating, issues, patch, _id, confirmed}.
Usage: compat_service.py DATA.json [PORT]   (listens on 127.0.0.1; point the app at it with -Dcompat.url=http://127.0.0.1:PORT/api/compat.php)"""
import json, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

DATA = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8765
lock = threading.Lock()

def load():
    try:
        with open(DATA, encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return []

class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = {k: v[0] for k, v in parse_qs(urlparse(self.path).query, keep_blank_values=True).items()}
        action = query.get("action")
        with lock:
            entries = load()
            if action == "get" and query.get("subaction") == "confirmed":
                body = [{k: v for k, v in e.items() if k != "confirmed"} for e in entries if e.get("confirmed")]
            elif action == "add" and all(query.get(k) for k in ("name", "version", "type", "rating")):
                entry = {k: query.get(k, "") for k in ("name", "version", "type", "rating", "issues")}
                entry.update(_id=max((e["_id"] for e in entries), default=0) + 1, confirmed=False)
                entries.append(entry)
                with open(DATA, "w", encoding="utf-8") as f:
                    json.dump(entries, f, indent=1)
                body = {"added": entry["_id"]}
            else:
                self.send_error(400, "unknown action")
                return
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass

server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
print(f"compat stand-in on http://127.0.0.1:{server.server_port}/api/compat.php", flush=True)
server.serve_forever()
