#!/usr/bin/env python3
"""Stand-in for the AWS services the plug-in calls (not AWS itself), on one local HTTP port.

Secrets Manager GetSecretValue, STS GetCallerIdentity / AssumeRole / AssumeRoleWithWebIdentity,
the SSO portal's GetRoleCredentials and Logout, and the SSO OIDC device login that stubs/aws makes
(the user authorizes a login by opening its verification URL).
Usage: aws-services.py DATA.json PORT (0 picks a free port; the port is printed on the first line).
DATA.json: {"keys": {access key: account}, "secrets": {name: {"SecretString": text} or
{"SecretBinary": text}}, "externalIds": {role ARN: external id}}.
Callers are told apart by the access key in their signature; signatures are not checked.
"""
import base64
import json
import re
import secrets
import sys
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(sys.argv[1]))
KEYS = dict(DATA.get("keys", {}))  # access key -> account; issued keys are added
SECRET_KEYS = {}  # issued access key -> secret key
TOKENS = set()  # SSO access tokens issued by /token
DEVICES = {}  # device code -> [user code, authorized]
STS_NS = "https://sts.amazonaws.com/doc/2011-06-15/"


def new_credentials(account):
    key = "ASIA" + secrets.token_hex(8).upper()
    KEYS[key] = account
    SECRET_KEYS[key] = secrets.token_urlsafe(30)
    return key, SECRET_KEYS[key], secrets.token_urlsafe(48), int(time.time()) + 3600


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type="application/x-amz-json-1.1", headers=()):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def json_error(self, status, kind, message):
        self.reply(status, json.dumps({"__type": kind, "message": message}), headers=[("x-amzn-ErrorType", kind)])

    def caller_key(self):
        match = re.search(r"Credential=([^/]+)/", self.headers.get("Authorization", ""))
        return match.group(1) if match else None

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == "/device":
            for device in DEVICES.values():
                device[1] = device[1] or device[0] == query.get("user_code", [""])[0]
            return self.reply(200, "Device authorized", "text/plain")
        if url.path != "/federation/credentials":
            return self.json_error(404, "NotFoundException", "Unknown operation " + url.path)
        if self.headers.get("x-amz-sso_bearer_token") not in TOKENS:
            return self.json_error(401, "UnauthorizedException", "Session token not found or invalid")
        key, secret, token, expires = new_credentials(query["account_id"][0])
        self.reply(200, json.dumps({"roleCredentials": {
            "accessKeyId": key, "secretAccessKey": secret, "sessionToken": token, "expiration": expires * 1000}}),
            "application/json")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        target = self.headers.get("X-Amz-Target", "")
        if self.path == "/device_authorization":
            code, user_code = secrets.token_urlsafe(16), secrets.token_hex(4).upper()
            DEVICES[code] = [user_code, False]
            uri = "http://127.0.0.1:%d/device" % self.server.server_address[1]
            return self.reply(200, json.dumps({"deviceCode": code, "userCode": user_code, "verificationUri": uri,
                                               "verificationUriComplete": uri + "?user_code=" + user_code,
                                               "expiresIn": 600, "interval": 1}), "application/json")
        if self.path == "/token":
            if not DEVICES.get(json.loads(body).get("deviceCode"), [0, False])[1]:
                return self.json_error(400, "AuthorizationPendingException", "Authorization pending")
            token = secrets.token_urlsafe(32)
            TOKENS.add(token)
            return self.reply(200, json.dumps({"accessToken": token, "tokenType": "Bearer", "expiresIn": 3600}),
                              "application/json")
        if self.path == "/logout":
            TOKENS.discard(self.headers.get("x-amz-sso_bearer_token"))
            return self.reply(200, "", "application/json")
        if target == "secretsmanager.GetSecretValue":
            return self.get_secret_value(json.loads(body))
        form = {name: values[0] for name, values in parse_qs(body).items()}
        if "Action" in form:
            return self.sts(form)
        self.json_error(400, "UnknownOperationException", "Unknown operation " + (target or self.path))

    def get_secret_value(self, request):
        if self.caller_key() not in KEYS:
            return self.json_error(400, "UnrecognizedClientException", "The security token included in the request is invalid.")
        name = request.get("SecretId")
        secret = DATA.get("secrets", {}).get(name)
        if secret is None:
            return self.json_error(400, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.")
        arn = "arn:aws:secretsmanager:local:%s:secret:%s" % (KEYS[self.caller_key()], name)
        answer = {"ARN": arn, "Name": name, "VersionId": secrets.token_hex(16), "CreatedDate": time.time()}
        if "SecretBinary" in secret:
            answer["SecretBinary"] = base64.b64encode(secret["SecretBinary"].encode()).decode()
        else:
            answer["SecretString"] = secret["SecretString"]
        self.reply(200, json.dumps(answer))

    def sts_error(self, code, message):
        self.reply(403, '<ErrorResponse xmlns="%s"><Error><Type>Sender</Type><Code>%s</Code><Message>%s</Message>'
                   '</Error><RequestId>%s</RequestId></ErrorResponse>' % (STS_NS, code, message, secrets.token_hex(8)),
                   "text/xml")

    def sts(self, form):
        action = form["Action"]
        key = self.caller_key()
        if action != "AssumeRoleWithWebIdentity" and key not in KEYS:
            return self.sts_error("InvalidClientTokenId", "The security token included in the request is invalid.")
        if action == "GetCallerIdentity":
            result = "<Account>%s</Account><UserId>%s</UserId><Arn>arn:aws:iam::%s:user/%s</Arn>" % (
                KEYS[key], key, KEYS[key], key)
        elif action in ("AssumeRole", "AssumeRoleWithWebIdentity"):
            role_arn, session = form.get("RoleArn", ""), form.get("RoleSessionName", "")
            match = re.fullmatch(r"arn:([\w-]+):iam::(\d{12}):role/(.+)", role_arn)
            if not match or not session:
                return self.sts_error("ValidationError", "Invalid RoleArn or RoleSessionName")
            if action == "AssumeRoleWithWebIdentity" and not form.get("WebIdentityToken"):
                return self.sts_error("InvalidIdentityToken", "Missing web identity token")
            required = DATA.get("externalIds", {}).get(role_arn)
            if required is not None and form.get("ExternalId") != required:
                return self.sts_error("AccessDenied", "Not authorized to perform sts:AssumeRole on " + role_arn)
            key, secret, token, expires = new_credentials(match.group(2))
            expiration = datetime.fromtimestamp(expires, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
            result = ("<Credentials><AccessKeyId>%s</AccessKeyId><SecretAccessKey>%s</SecretAccessKey>"
                      "<SessionToken>%s</SessionToken><Expiration>%s</Expiration></Credentials>"
                      "<AssumedRoleUser><AssumedRoleId>%s:%s</AssumedRoleId>"
                      "<Arn>arn:%s:sts::%s:assumed-role/%s/%s</Arn></AssumedRoleUser>") % (
                key, secret, token, expiration, key, session, match.group(1), match.group(2), match.group(3), session)
        else:
            return self.sts_error("InvalidAction", "Unknown action " + action)
        self.reply(200, '<%sResponse xmlns="%s"><%sResult>%s</%sResult><ResponseMetadata><RequestId>%s</RequestId>'
                   '</ResponseMetadata></%sResponse>' % (action, STS_NS, action, result, action, secrets.token_hex(8),
                                                           action), "text/xml")

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
