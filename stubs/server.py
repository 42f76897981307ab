#!/usr/bin/env python3
"""Stand-in for the LORBETIX customer API backend, which can't be had here.

A small working replacement for what the app's screens call: it listens where
R.string.public_base_url points (http://localhost:8790), keeps its state in memory (one demo
customer, a few other players, friends) and answers every request from that state and from what
the request sent. Run: python3 stubs/server.py [port]
"""
import base64
import json
import random
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.RLock()
DAY = 86400

# ---------------------------------------------------------------- state
# Players: id 1 is the demo customer; the others fill the rating and the friends list.
PLAYERS = {
    1: {"id": 1, "name": "Demo Customer", "phone": "+992900000001", "level": 3, "xp": 0, "vsc": 120, "bonus": 25.0, "avatar": None},
    2: {"id": 2, "name": "Ali Valiev", "phone": "+992900000002", "level": 5, "xp": 900, "vsc": 40, "bonus": 0.0, "avatar": None},
    3: {"id": 3, "name": "Madina Karimova", "phone": "+992900000003", "level": 2, "xp": 250, "vsc": 10, "bonus": 0.0, "avatar": None},
    4: {"id": 4, "name": "Rustam Nazarov", "phone": "+992900000004", "level": 1, "xp": 60, "vsc": 0, "bonus": 0.0, "avatar": None},
}
ME = 1
# Friendships as unordered pairs, and friend requests as (from, to).
FRIENDS = {frozenset((1, 2)), frozenset((1, 3))}
REQUESTS = {(4, 1)}
# Every finished round: {"player", "game", "score", "rating_gain", "xp_earned", "details", "at"}.
RESULTS = []
# Open rounds by session token: {"game", "player", "payload", "started"}.
SESSIONS = {}
# Images served by the stub (avatars, emoji) by path: (content type, bytes).
IMAGES = {}
# Chat messages between players: {"id", "from", "to", "text", "at", "read"}.
MESSAGES = []

GAMES = [
    {"key": "snake", "title_ru": "Snake LORBETIX", "title_tj": "Snake LORBETIX", "subtitle_ru": "Собирайте товары", "subtitle_tj": "Молҳоро ҷамъ кунед",
     "rules": {"show_rules_first_time": True, "rules_ru": "Свайпами ведите змейку к товарам. Стены и хвост заканчивают игру.", "rules_tj": "Бо swipe морро ба молҳо баред. Девор ва дум бозиро тамом мекунанд.", "start_ru": "Удачи!", "start_tj": "Барори кор!"}},
    {"key": "delivery", "title_ru": "LORBETIX Delivery", "title_tj": "LORBETIX Delivery", "subtitle_ru": "Доставьте посылки", "subtitle_tj": "Посилкаҳоро расонед",
     "rules": {"rules_ru": "Меняйте полосу: ловите посылки, объезжайте препятствия.", "rules_tj": "Роҳро иваз кунед: посилкаҳоро гиред, аз монеаҳо гузаред."}},
    {"key": "basket", "title_ru": "Корзина LORBETIX", "title_tj": "Сабади LORBETIX", "subtitle_ru": "Ловите товары в корзину", "subtitle_tj": "Молҳоро ба сабад гиред",
     "rules": {"rules_ru": "Двигайте корзину и ловите товары. Всё остальное пропускайте.", "rules_tj": "Сабадро ҳаракат диҳед ва молҳоро гиред. Дигар чизҳоро гузаред."}},
    {"key": "piano", "title_ru": "Piano LORBETIX", "title_tj": "Piano LORBETIX", "subtitle_ru": "Нажимайте плитки в такт", "subtitle_tj": "Плиткаҳоро дар вақташ пахш кунед",
     "rules": {"rules_ru": "Плитки мелодии опускаются по колонкам: нажимайте каждую вовремя.", "rules_tj": "Плиткаҳои оҳанг поён мефароянд: ҳар якашро дар вақташ пахш кунед."}},
    {"key": "find_product", "title_ru": "Найди товар", "title_tj": "Молро ёбед", "subtitle_ru": "Найдите товар среди других", "subtitle_tj": "Молро дар байни дигарон ёбед",
     "rules": {"rules_ru": "В каждом раунде назван товар: найдите его в сетке и нажмите.", "rules_tj": "Дар ҳар давр мол номбар мешавад: онро дар шабака ёфта пахш кунед."}},
    {"key": "checkers", "title_ru": "Шашки", "title_tj": "Дамка", "subtitle_ru": "Партия против бота", "subtitle_tj": "Бозӣ бо бот",
     "rules": {"rules_ru": "Ходите по диагонали, бейте прыжком, дамка ходит назад.", "rules_tj": "Бо диагонал ҳаракат кунед, бо ҷаҳиш занед, дамка ба қафо меравад."}},
]


def friends_of(pid):
    return sorted(next(iter(f - {pid})) for f in FRIENDS if pid in f)


def unread(pid, friend):
    """Messages from friend to pid that pid hasn't read yet."""
    return sum(1 for m in MESSAGES if m["from"] == friend and m["to"] == pid and not m["read"])


def player_rating(pid, since=0):
    return sum(r["rating_gain"] for r in RESULTS if r["player"] == pid and r["at"] >= since)


def player_xp(pid):
    return PLAYERS[pid]["xp"] + sum(r["xp_earned"] for r in RESULTS if r["player"] == pid)


def record_result(game, player, score, details, elapsed_ms=0):
    """Stores a finished round and returns the reply every game's finish sends."""
    rating_gain = max(0, score // 10)
    xp_earned = max(1, score // 5) if score > 0 else 0
    RESULTS.append({"player": player, "game": game, "score": score, "rating_gain": rating_gain, "xp_earned": xp_earned,
                    "details": details, "elapsed_ms": elapsed_ms, "at": time.time()})
    return {"ok": True, "score": score, "rating_gain": rating_gain, "xp_earned": xp_earned, "details": details}


def open_session(game, payload, duration_sec):
    token = secrets.token_hex(12)
    SESSIONS[token] = {"game": game, "player": ME, "payload": payload, "duration_sec": duration_sec, "started": time.time()}
    return {"ok": True, "session_token": token, "duration_sec": duration_sec, "payload": payload}


def close_session(game, body):
    """Takes the round's session once; a wrong, used or other game's token is refused."""
    s = SESSIONS.pop(str(body.get("session_token", "")), None)
    if s is None or s["game"] != game:
        raise ApiError(400, "invalid_session", "Игровая сессия не найдена")
    return s


class ApiError(Exception):
    def __init__(self, status, error, message=""):
        super().__init__(error)
        self.status, self.error, self.message = status, error, message or error


# ---------------------------------------------------------------- routes
ROUTES = {}


def route(method, path):
    def add(fn):
        ROUTES[(method, path)] = fn
        return fn
    return add


def events(body, key):
    """The submitted events, each with a time t inside the round, in time order."""
    out = [e for e in body.get(key) or [] if isinstance(e, dict)]
    return sorted(out, key=lambda e: float(e.get("t", 0)))


def within(session, body):
    """The round's played time: what the client says, capped at the round's length."""
    return max(0, min(int(body.get("elapsed_ms", 0) or 0), session["duration_sec"] * 1000))


# --- snake: start gives the grid and foods in order; finish replays the direction events.
@route("POST", "/api/customer/game/snake/start")
def snake_start(q, body):
    cols, rows, rnd = 12, 18, random.Random()
    foods = [{"x": rnd.randrange(cols), "y": rnd.randrange(rows)} for _ in range(40)]
    return open_session("snake", {"cols": cols, "rows": rows, "tick_ms": 180, "start": {"x": cols // 2, "y": rows // 2}, "foods": foods}, 60)


@route("POST", "/api/customer/game/snake/finish")
def snake_finish(q, body):
    s = close_session("snake", body)
    p, elapsed = s["payload"], within(s, body)
    evs = events(body, "direction_events")
    snake, d, collected, ev = [(p["start"]["x"], p["start"]["y"])], "R", 0, 0
    opposite = {"U": "D", "D": "U", "L": "R", "R": "L"}
    # The board moves one cell each tick_ms, the first move one tick after the start.
    for tick in range(1, elapsed // p["tick_ms"] + 1):
        now = tick * p["tick_ms"]
        while ev < len(evs) and float(evs[ev].get("t", 0)) < now:
            nd = str(evs[ev].get("dir", ""))
            if nd in opposite and opposite[nd] != d:
                d = nd
            ev += 1
        x, y = snake[0]
        x, y = {"R": (x + 1, y), "L": (x - 1, y), "D": (x, y + 1), "U": (x, y - 1)}[d]
        if not (0 <= x < p["cols"] and 0 <= y < p["rows"]) or (x, y) in snake:
            break
        snake.insert(0, (x, y))
        food = p["foods"][collected] if collected < len(p["foods"]) else None
        if food and (x, y) == (food["x"], food["y"]):
            collected += 1
        else:
            snake.pop()
    return record_result("snake", s["player"], collected * 10, {"collected": collected}, elapsed)


# --- delivery: start gives falling objects per lane; finish replays the lane events at each impact.
@route("POST", "/api/customer/game/delivery/start")
def delivery_start(q, body):
    rnd, objects, fall = random.Random(), [], 2600
    for i, spawn in enumerate(range(800, 48000, 1100)):
        objects.append({"id": i + 1, "lane": rnd.randrange(3), "kind": "package" if rnd.random() < 0.65 else "obstacle",
                        "spawn_ms": spawn, "impact_ms": spawn + fall})
    return open_session("delivery", {"fall_ms": fall, "objects": objects}, 50)


@route("POST", "/api/customer/game/delivery/finish")
def delivery_finish(q, body):
    s = close_session("delivery", body)
    elapsed = within(s, body)
    evs = events(body, "lane_events")
    packages = obstacles = 0
    for o in s["payload"]["objects"]:
        if o["impact_ms"] > elapsed:
            continue
        lane = 1
        for e in evs:
            if float(e.get("t", 0)) <= o["impact_ms"]:
                lane = int(e.get("lane", lane))
        if lane == o["lane"]:
            if o["kind"] == "package":
                packages += 1
            else:
                obstacles += 1
    return record_result("delivery", s["player"], max(0, packages * 10 - obstacles * 5), {"packages": packages, "obstacles": obstacles}, elapsed)


# ---------------------------------------------------------------- hub, avatar, rating (GameCenterActivity, RatingActivity)


# ---------------------------------------------------------------- VSC and emoji (VscEmojiActivity)


# ---------------------------------------------------------------- chat (FriendChatActivity)


# ---------------------------------------------------------------- friends (FriendsActivity)


# ---------------------------------------------------------------- history (GameHistoryActivity)


# ---------------------------------------------------------------- NFC payment (NfcPaymentActivity) and the POS stand-in


# ---------------------------------------------------------------- basket (GameActivity)


# ---------------------------------------------------------------- find_product (FindProductActivity)


# ---------------------------------------------------------------- piano (PianoGameActivity)
# Per speed: ms between tiles, fall time from the top to the line, and the hit window (± ms).
PIANO_SPEEDS = {"easy": (900, 2600, 260), "medium": (650, 2000, 200), "fast": (450, 1500, 150)}


# --- piano: start picks the speed from the player's best piano score and lays the melody's tiles
# in columns; finish judges the tap events against them.
@route("POST", "/api/customer/game/piano/start")
def piano_start(q, body):
    best = max([r["score"] for r in RESULTS if r["player"] == ME and r["game"] == "piano"], default=0)
    speed = "fast" if best >= 300 else "medium" if best >= 150 else "easy"
    step, fall, window = PIANO_SPEEDS[speed]
    rnd, columns, duration = random.Random(), 4, 40
    tiles = [{"id": i + 1, "column": rnd.randrange(columns), "hit_ms": hit}
             for i, hit in enumerate(range(fall, duration * 1000 - window, step))]
    return open_session("piano", {"speed": speed, "columns": columns, "fall_ms": fall, "hit_window_ms": window, "tiles": tiles}, duration)


@route("POST", "/api/customer/game/piano/finish")
def piano_finish(q, body):
    s = close_session("piano", body)
    p, elapsed = s["payload"], within(s, body)
    window, hit, misses = p["hit_window_ms"], set(), 0
    # A tap hits the earliest tile of its column not hit yet within the window; a tap that hits
    # none is a miss, and so is every tile whose window closed unhit.
    for e in events(body, "tap_events"):
        t, col = float(e.get("t", 0)), int(e.get("column", -1))
        if t > elapsed:
            break
        tile = next((x for x in p["tiles"] if x["id"] not in hit and x["column"] == col and abs(t - x["hit_ms"]) <= window), None)
        if tile:
            hit.add(tile["id"])
        else:
            misses += 1
    misses += sum(1 for x in p["tiles"] if x["id"] not in hit and x["hit_ms"] + window < elapsed)
    return record_result("piano", s["player"], max(0, len(hit) * 10 - misses * 5), {"hits": len(hit), "misses": misses}, elapsed)


# ---------------------------------------------------------------- checkers (CheckersActivity)


# ---------------------------------------------------------------- server
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + (fmt % args) + "\n")

    def send(self, status, data, ctype="application/json"):
        raw = data if isinstance(data, bytes) else json.dumps(data, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def handle_any(self, method):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        text = self.rfile.read(length).decode() if length else ""
        if method == "GET" and url.path in IMAGES:
            return self.send(200, IMAGES[url.path][1], IMAGES[url.path][0])
        fn = ROUTES.get((method, url.path))
        if fn is None:
            return self.send(404, {"error": "not_found", "message": url.path})
        try:
            body = json.loads(text) if text.strip() else {}
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            with LOCK:
                reply = fn(q, body)
            self.send(200, reply)
        except ApiError as e:
            self.send(e.status, {"error": e.error, "message": e.message})
        except (ValueError, KeyError, TypeError) as e:
            self.send(400, {"error": "bad_request", "message": str(e)})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8790
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print(f"stub API server on http://localhost:{port}", flush=True)
    server.serve_forever()
