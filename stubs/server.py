#!/usr/bin/env python3
"""Stand-in for the Veldavia checking backend, which can't be had here (standard library only).

Serves what the app's ApiService calls, on this machine:
  GET  /health             {"status": "ok", "version", "mockMode": true}
  POST /verify/text        {"text"} -> {"jobId", "pollAfterMs"}
  POST /verify/media       multipart part "file" -> {"jobId", "pollAfterMs"}
  GET  /result/<jobId>     pending until --delay-ms has passed, then done with the verdict
Text is matched against the known claims in known.json beside this file, media by its SHA-256.
Errors: 404 for an unknown (or expired) job, 413 past --max-bytes, 415 for a file that is neither
an image nor a video. Run: python3 stubs/server.py --port 8080
"""
import argparse
import email.parser
import email.policy
import hashlib
import json
import os
import re
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERSION = '0.4.0-stub'
KNOWN = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'known.json'),
                       encoding='utf-8'))
# A claim matches when at least this share of its words is in the text.
MIN_MATCH = 0.6
# Leading bytes of the image and video formats accepted.
SIGNATURES = {b'\xff\xd8\xff': 'image', b'\x89PNG': 'image', b'GIF8': 'image',
              b'RIFF': 'image', b'\x1aE\xdf\xa3': 'video'}


def words(text):
  return set(re.findall(r'\w+', text.lower()))


def judge_text(text):
  """The known claim that the text matches best, as a result, or the fallback."""
  said = words(text)
  best, score = None, 0.0
  for claim in KNOWN['claims']:
    for key in ('claimEn', 'claimBn'):
      want = words(claim[key])
      share = len(said & want) / len(want)
      if share > score:
        best, score = claim, share
  if best is None or score < MIN_MATCH:
    return fallback('text')
  result = verdict(best, 'text', 'claims')
  result['confidence'] = round(0.5 + 0.5 * score, 3)
  result['matchedClaim'] = {'claimBn': best['claimBn'], 'claimEn': best['claimEn']}
  return result


def judge_media(data, kind):
  digest = hashlib.sha256(data).hexdigest()
  for item in KNOWN['media']:
    if item['sha256'] == digest:
      result = verdict(item, kind, 'hash')
      result['confidence'] = item['confidence']
      return result
  return fallback(kind)


def verdict(entry, kind, engine):
  return {'verdict': entry['verdict'], 'engine': engine, 'kind': kind,
          'title': entry['title'], 'explanation': entry['explanation']}


def fallback(kind):
  return {'verdict': 'unverified', 'engine': 'fallback', 'kind': kind, 'confidence': None,
          'title': KNOWN['fallback']['title'], 'explanation': KNOWN['fallback']['explanation']}


def media_kind(data):
  for signature, kind in SIGNATURES.items():
    if data.startswith(signature):
      return kind
  # ISO media files (MP4, MOV, 3GP) carry "ftyp" after the box size.
  return 'video' if data[4:8] == b'ftyp' else None


class Handler(BaseHTTPRequestHandler):
  jobs = {}
  lock = threading.Lock()

  def send(self, status, body=None):
    data = json.dumps(body if body is not None else {'error': status}, ensure_ascii=False).encode()
    self.send_response(status)
    self.send_header('Content-Type', 'application/json; charset=utf-8')
    self.send_header('Content-Length', str(len(data)))
    self.end_headers()
    self.wfile.write(data)

  def do_GET(self):
    if self.path == '/health':
      return self.send(200, {'status': 'ok', 'version': VERSION, 'mockMode': True})
    m = re.fullmatch(r'/result/([\w-]+)', self.path)
    if not m:
      return self.send(404)
    with self.lock:
      job = self.jobs.get(m.group(1))
    now = time.monotonic()
    if job is None or now > job['created'] + self.server.options.job_ttl_ms / 1000:
      return self.send(404)
    if now < job['ready']:
      return self.send(200, {'status': 'pending'})
    return self.send(200, dict(job['result'], status='done'))

  def do_POST(self):
    size = int(self.headers.get('Content-Length') or 0)
    if size > self.server.options.max_bytes:
      # Read to the end first, so the client gets the answer rather than a broken connection.
      while size > 0:
        size -= len(self.rfile.read(min(size, 1 << 16)))
      return self.send(413)
    body = self.rfile.read(size)
    if self.path == '/verify/text':
      try:
        text = json.loads(body)['text']
      except (ValueError, KeyError, TypeError):
        return self.send(400)
      return self.create(judge_text(text))
    if self.path == '/verify/media':
      message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
          b'Content-Type: ' + self.headers.get('Content-Type', '').encode() + b'\r\n\r\n' + body)
      parts = [p for p in message.iter_parts()
               if p.get_param('name', header='content-disposition') == 'file']
      if not parts:
        return self.send(400)
      data = parts[0].get_payload(decode=True) or b''
      kind = media_kind(data)
      if kind is None:
        return self.send(415)
      return self.create(judge_media(data, kind))
    return self.send(404)

  def create(self, result):
    job_id = uuid.uuid4().hex
    delay = self.server.options.delay_ms
    now = time.monotonic()
    with self.lock:
      self.jobs[job_id] = {'created': now, 'ready': now + delay / 1000, 'result': result}
    self.send(200, {'jobId': job_id, 'pollAfterMs': min(delay, 1500)})


def main():
  parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
  parser.add_argument('--port', type=int, default=8080)
  parser.add_argument('--host', default='127.0.0.1')
  parser.add_argument('--delay-ms', type=int, default=1500, help='time until a job is done')
  parser.add_argument('--job-ttl-ms', type=int, default=600000, help='time until a job is forgotten')
  parser.add_argument('--max-bytes', type=int, default=50 * 1024 * 1024, help='request size cap')
  options = parser.parse_args()
  server = ThreadingHTTPServer((options.host, options.port), Handler)
  server.options = options
  print('stub server on http://%s:%d/' % (options.host, options.port), flush=True)
  server.serve_forever()


if __name__ == '__main__':
  main()
