#!/usr/bin/env python3
"""Stand-in for the SDK's account server, a sign-in service that can't be had here.
Usage: account_server.py PORT phone:password[:bound phone] ...  (PORT 0: any free port, printed first)"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl

accounts = {}  # phone -> (password, bound phone, userid)
for userid, arg in enumerate(sys.argv[2:], 1):
    phone, password, bound = (arg.split(':') + [''])[:3]
    accounts[phone] = (password, bound, str(userid))


def answer(path, form):
    phone = form.get('phone', '')
    account = accounts.get(phone)
    if path == '/judgePhoneNum':
        valid = len(phone) == 11 and phone.isdigit() and phone[0] == '1'
        return {'ok': phone} if valid else {'error': '手机号格式不正确'}
    if path == '/checkPhoneNumRegister':
        return {'error': '该手机号已注册'} if account else {'ok': phone}
    if path == '/loginByPhoneAndPwd':
        if account and account[0] == form.get('pwd'):
            return {'userid': account[2], 'username': phone, 'isidentity': '0'}
        return {'error': '手机号或密码错误'}
    if path == '/checkIsBindPhone':
        account = accounts.get(form.get('username'))
        return {'phone': account[1]} if account else {'error': '用户不存在'}
    return {'ok': form.get('userid')}  # /sendHeartData


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        form = dict(parse_qsl(self.rfile.read(int(self.headers['Content-Length'])).decode()))
        print(self.path, json.dumps(form, sort_keys=True), flush=True)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(answer(self.path, form), ensure_ascii=False).encode())


server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
print('listening', server.server_port, flush=True)
server.serve_forever()
