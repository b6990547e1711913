#!/usr/bin/env python3
"""Stand-in for a Nagios Livestatus JSON gateway and for PNP4Nagios, to try and test jModule.

Not the real servers: one small HTTP server on 127.0.0.1 that answers from a data file
(nagios.json beside it): its users (Basic auth, 401 otherwise), Livestatus tables and each
service's datasources, whose samples are [age in seconds, value] (null for NaN).

  GET /livestatus/<query>   lines split by a literal \\n or \\\\n: "GET table", "Columns: a b",
                            "Filter: col = value" (all must hold); answers [columns, rows]
  GET /pnp4nagios/xml?host=H&srv=S             DATASOURCE elements with LABEL and ACT (newest)
  GET /pnp4nagios/xport/xml?host=H&srv=S&start=-N<unit>   rows of the samples inside the window

Usage: nagios_standin.py [PORT [DATAFILE]]; PORT 0 takes a free one. It prints the port it took.
"""
import base64
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

UNITS = {"s": 1, "min": 60, "h": 3600, "d": 86400, "w": 604800}


def livestatus(data, query):
    lines = [line.strip() for line in re.split(r"\\\\?n", unquote(query)) if line.strip()]
    table = lines[0].split()[1]
    columns, filters = [], []
    for line in lines[1:]:
        head, _, rest = line.partition(":")
        if head == "Columns":
            columns = rest.split()
        elif head == "Filter":
            column, operator, value = rest.strip().split(" ", 2)
            if operator != "=":
                raise ValueError("only '=' filters are served: " + line)
            filters.append((column, value))
    rows = [[row[c] for c in columns] for row in data[table]
            if all(str(row[c]) == value for c, value in filters)]
    return [columns, rows]


def number(value):
    return "NaN" if value is None else str(value)


def pnp4nagios(service, path, params):
    sources = service["datasources"]
    if path == "xml":
        body = "".join("<DATASOURCE><LABEL>%s</LABEL><ACT>%s</ACT></DATASOURCE>"
                       % (label, number(min(samples)[1])) for label, samples in sources.items())
        return "<NAGIOS>%s</NAGIOS>" % body
    amount, unit = re.fullmatch(r"-(\d+)([a-z]+)", params["start"][0]).groups()
    window = int(amount) * UNITS[unit]
    now = int(time.time())
    ages = sorted({age for samples in sources.values() for age, _ in samples if age <= window}, reverse=True)
    rows = ""
    for age in ages:
        row = "<t>%d</t>" % (now - age)
        for samples in sources.values():
            row += "<v>%s</v>" % number(dict(samples).get(age)) * 3
        rows += "<row>%s</row>" % row
    return "<xport><meta/><data>%s</data></xport>" % rows


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        data = self.server.data
        user, _, password = base64.b64decode(self.headers.get("Authorization", "Basic ")[6:]).decode().partition(":")
        if data["users"].get(user) != password:
            return self.answer(401, "text/plain", "unauthorized")
        url = urlsplit(self.path)
        if url.path.startswith("/livestatus/"):
            return self.answer(200, "application/json", json.dumps(livestatus(data, url.path[len("/livestatus/"):])))
        params = parse_qs(url.query)
        path = url.path[len("/pnp4nagios/"):]
        host, srv = params.get("host", [""])[0], params.get("srv", [""])[0]
        for service in data["services"]:
            if path in ("xml", "xport/xml") and service["host_name"] == host and service["description"] == srv:
                return self.answer(200, "text/xml", pnp4nagios(service, path, params))
        self.answer(404, "text/plain", "not found")

    def answer(self, code, kind, body):
        self.send_response(code)
        if code == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="nagios"')
        self.send_header("Content-Type", kind)
        self.end_headers()
        self.wfile.write(body.encode())


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 6580
    datafile = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "nagios.json")
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    with open(datafile) as f:
        server.data = json.load(f)
    print("nagios stand-in listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
