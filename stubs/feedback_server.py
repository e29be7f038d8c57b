#!/usr/bin/env python3
"""Stand-in for the feedback service that the SDK's screens call; the real service can't be had here.

Usage: python3 stubs/feedback_server.py PORT DATA.json
DATA.json maps an app id to that app's feedback items. The server listens on localhost, holds the
items in memory and answers the two calls that the SDK makes: the feedback list and the exception
report.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

FEEDBACK_LIST_PATH = "/feedback/list"        # crittercism.android.f.d.d
EXCEPTION_REPORT_PATH = "/exception/report"  # crittercism.android.f.d.e


class FeedbackService(BaseHTTPRequestHandler):
    feedback_by_app = {}

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        try:
            request = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, {"success": 0})
        app_id = request.get("app_id")
        if self.path == FEEDBACK_LIST_PATH:
            if app_id in self.feedback_by_app:
                self.reply(200, {"success": 1, "feedback": self.feedback_by_app[app_id]})
            else:
                self.reply(200, {"success": 0})
        elif self.path == EXCEPTION_REPORT_PATH:
            print("exception report: app %s: %s: %s" % (app_id, request.get("exception_name"),
                                                         request.get("exception_reason")), flush=True)
            self.reply(200, {"success": 1})
        else:
            self.reply(404, {"success": 0})

    def reply(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port, data_file = int(sys.argv[1]), sys.argv[2]
    with open(data_file) as f:
        FeedbackService.feedback_by_app = json.load(f)
    print("feedback service stand-in on http://localhost:%d" % port, flush=True)
    HTTPServer(("localhost", port), FeedbackService).serve_forever()
