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
# Players: id 1 is the demo customer; the others fill the rating and the friends list (5 is nobody's friend yet).
PLAYERS = {
    1: {"id": 1, "name": "Demo Customer", "phone": "+992900000001", "level": 3, "xp": 0, "vsc": 120, "bonus": 25.0, "avatar": None},
    2: {"id": 2, "name": "Ali Valiev", "phone": "+992900000002", "level": 5, "xp": 900, "vsc": 40, "bonus": 0.0, "avatar": None},
    3: {"id": 3, "name": "Madina Karimova", "phone": "+992900000003", "level": 2, "xp": 250, "vsc": 10, "bonus": 0.0, "avatar": None},
    4: {"id": 4, "name": "Rustam Nazarov", "phone": "+992900000004", "level": 1, "xp": 60, "vsc": 0, "bonus": 0.0, "avatar": None},
    5: {"id": 5, "name": "Dilnoza Saidova", "phone": "+992900000005", "level": 1, "xp": 30, "vsc": 0, "bonus": 0.0, "avatar": None},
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


def find_player(text):
    """The player with this id (fewer than 9 digits) or phone number (its last 9 digits are enough), or None."""
    digits = "".join(c for c in str(text) if c.isdigit())
    if 0 < len(digits) < 9:
        return PLAYERS.get(int(digits))
    return next((p for p in PLAYERS.values() if digits and p["phone"].endswith(digits[-9:])), None)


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


def snake_replay(p, evs, span, moves, end):
    """Moves the snake one cell at each k * span / moves ms (k = 1, 2, ...), each swipe taking effect on the first move
    after its t and none reversing the move before, until it crashes or a move would come at `end` or later; returns
    (items eaten, the move it stopped on)."""
    snake, d, collected, ev, tick = [(p["start"]["x"], p["start"]["y"])], "R", 0, 0, 1
    opposite = {"U": "D", "D": "U", "L": "R", "R": "L"}
    while tick * span < end * moves:
        moved = d
        while ev < len(evs) and float(evs[ev].get("t", 0)) * moves < tick * span:
            nd = str(evs[ev].get("dir", ""))
            if nd in opposite and opposite[nd] != moved:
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
        tick += 1
    return collected, tick


@route("POST", "/api/customer/game/snake/finish")
def snake_finish(q, body):
    s = close_session("snake", body)
    p, elapsed = s["payload"], within(s, body)
    evs = events(body, "direction_events")
    # The app schedules each move tick_ms after the previous one ran, so its moves come a little later than
    # k * tick_ms, by an amount the round doesn't give. The replay spreads the moves evenly over elapsed_ms, with
    # periods from tick_ms up to twice it, keeps the spreads under which the snake stops (crash or time-up) on the
    # last move, as the app's did at elapsed_ms, and counts the most items one of them eats; with none, it keeps to
    # tick_ms.
    tick, end = p["tick_ms"], s["duration_sec"] * 1000
    fits = [collected for moves in range(elapsed // tick, elapsed // (2 * tick), -1)
            for collected, stopped in [snake_replay(p, evs, elapsed, moves, end)] if stopped == moves]
    collected = max(fits) if fits else snake_replay(p, evs, tick, 1, elapsed + 1)[0]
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
# A few past rounds of the other players, so that the rating has places before the demo plays.
for _pid, _game, _score, _days in [(2, "snake", 120, 1), (2, "delivery", 80, 3), (3, "snake", 60, 2), (3, "checkers", 150, 12),
                                    (4, "delivery", 40, 20), (2, "piano", 200, 45), (4, "snake", 90, 90)]:
    record_result(_game, _pid, _score, {})
    RESULTS[-1]["at"] -= _days * DAY


def player_level(pid):
    """The base level plus one level for every 100 XP earned in rounds."""
    return PLAYERS[pid]["level"] + (player_xp(pid) - PLAYERS[pid]["xp"]) // 100


def streak_days(pid):
    """Days in a row with a round, counted back from today (or from yesterday if today has none yet)."""
    days = {time.strftime("%Y-%m-%d", time.localtime(r["at"])) for r in RESULTS if r["player"] == pid}
    at, n = time.time(), 0
    if time.strftime("%Y-%m-%d", time.localtime(at)) not in days:
        at -= DAY
    while time.strftime("%Y-%m-%d", time.localtime(at)) in days:
        n, at = n + 1, at - DAY
    return n


def rating_table(since):
    """Places of the players with rounds since the given time: rating gained, then rounds played."""
    rows = {}
    for r in RESULTS:
        if r["at"] >= since:
            row = rows.setdefault(r["player"], {"rating": 0, "games": 0})
            row["rating"] += r["rating_gain"]
            row["games"] += 1
    order = sorted(rows, key=lambda p: (-rows[p]["rating"], -rows[p]["games"], p))
    return [{"rank": i + 1, "player_id": p, "name": PLAYERS[p]["name"], "rating": rows[p]["rating"], "games": rows[p]["games"],
             "avatar_url": PLAYERS[p]["avatar"] or "", "is_me": p == ME} for i, p in enumerate(order)]


def my_place(rows):
    mine = next((r for r in rows if r["is_me"]), None)
    return {"my_rank": mine["rank"] if mine else 0, "my_rating": mine["rating"] if mine else 0}


@route("GET", "/api/customer/games")
def games_hub(q, body):
    p, friends = PLAYERS[ME], friends_of(ME)
    scores = [r["score"] for r in RESULTS if r["player"] == ME]
    profile = {"display_name": p["name"], "level": player_level(ME), "xp": player_xp(ME), "rating_points": player_rating(ME),
               "streak_days": streak_days(ME), "best_score": max(scores, default=0), "avatar_url": p["avatar"] or "",
               "vsc_balance": p["vsc"], "bonus_balance": p["bonus"]}
    social = {"friends_count": len(friends), "incoming_requests": sum(1 for _, to in REQUESTS if to == ME),
              "unread_messages": sum(unread(ME, f) for f in friends)}
    return {"profile": profile, "vsc": {"balance": p["vsc"], "bonus_balance": p["bonus"]}, "rating": my_place(rating_table(0)),
            "social": social, "games": GAMES}


@route("POST", "/api/customer/game/profile/avatar")
def profile_avatar(q, body):
    """The AI generator's stand-in keeps the uploaded photo itself as the avatar."""
    p, action = PLAYERS[ME], body.get("action")
    if action not in ("generate_ai", "delete"):
        raise ApiError(400, "bad_action", "Неизвестное действие")
    if action == "generate_ai":
        try:
            raw = base64.b64decode(str(body.get("image_b64", "")), validate=True)
        except ValueError:
            raw = b""
        if raw[:2] != b"\xff\xd8":
            raise ApiError(400, "bad_image", "Фото не распознано")
    IMAGES.pop(p["avatar"], None)
    p["avatar"] = None
    if action == "generate_ai":
        p["avatar"] = f"/media/avatars/{ME}-{secrets.token_hex(4)}.jpg"
        IMAGES[p["avatar"]] = ("image/jpeg", raw)
    return {"ok": True, "avatar_url": p["avatar"] or ""}


@route("GET", "/api/customer/game/rating")
def game_rating(q, body):
    days = {"week": 7, "month": 30, "all": None}
    period = q.get("period", "week")
    if period not in days:
        raise ApiError(400, "bad_period", "Неизвестный период")
    rows = rating_table(time.time() - days[period] * DAY if days[period] else 0)
    return {"period": period, "items": rows, **my_place(rows)}


# ---------------------------------------------------------------- VSC and emoji (VscEmojiActivity)
VSC_PER_SOMONI = 100        # buying VSC and turning creator VSC into bonus
AI_PRICE, AI_MAX_ACTIVE, AI_MIN_LEVEL = 300, 1, 2
TRANSFER_MIN, TRANSFER_DAILY = 10, 300
CREATOR_SHARE, CREATOR_HOLD = 0.7, DAY   # a creator's share of each sale, held this long before it can be paid out
EMOJI_FIELDS = ("id", "name", "emoji_text", "price_vsc", "required_level", "required_rating", "creator", "image", "status")
VSC = {
    "wallet": {1: 150.0, 2: 20.0, 3: 0.0, 4: 0.0},
    "emoji": {e[0]: dict(zip(EMOJI_FIELDS, e)) for e in [
        (1, "Smile", "😀", 0, 1, 0, None, None, "approved"), (2, "Cool", "😎", 50, 1, 0, None, None, "approved"),
        (3, "Fire", "🔥", 120, 2, 0, None, None, "approved"), (4, "King", "👑", 300, 5, 0, None, None, "approved"),
        (5, "Rocket", "🚀", 200, 1, 100, None, None, "approved"), (6, "Diamond", "💎", 500, 8, 0, None, None, "approved"),
        (7, "Demo Star", "⭐", 80, 1, 0, 1, None, "approved"), (8, "Tiger", "🐯", 150, 1, 0, 2, None, "approved")]},
    "owned": {(1, 1), (1, 7), (2, 8)},
    "jobs": [],          # {"id", "player", "name", "style", "price_vsc", "image", "status", "error"}
    "transfers": [],     # {"from", "to", "amount", "at"}
    "earnings": [{"player": 1, "vsc": 112, "at": time.time() - 3 * DAY}, {"player": 1, "vsc": 56, "at": time.time() - 7200}],
    "paid_out": {},      # creator VSC already turned into bonus, by player
}


def creator_funds(pid):
    """(pending, available): sale shares still held, and those past the hold less what was paid out."""
    held = time.time() - CREATOR_HOLD
    pending = sum(e["vsc"] for e in VSC["earnings"] if e["player"] == pid and e["at"] > held)
    done = sum(e["vsc"] for e in VSC["earnings"] if e["player"] == pid and e["at"] <= held)
    return pending, done - VSC["paid_out"].get(pid, 0)


def emoji_lock(pid, e):
    return "level" if player_level(pid) < e["required_level"] else "rating" if player_rating(pid) < e["required_rating"] else ""


def emoji_view(pid, e):
    return {"id": e["id"], "name": e["name"], "emoji_text": e["emoji_text"], "image_url": e["image"] or "", "price_vsc": e["price_vsc"],
            "required_level": e["required_level"], "required_rating": e["required_rating"], "owned": (pid, e["id"]) in VSC["owned"],
            "lock_reason": emoji_lock(pid, e), "status": e["status"]}


def vsc_amount(body, key):
    try:
        v = float(body.get(key, 0))
    except (TypeError, ValueError):
        v = 0
    if not v > 0:
        raise ApiError(400, "bad_amount", "Неверная сумма")
    return v


def charge_vsc(pid, price):
    if PLAYERS[pid]["vsc"] < price:
        raise ApiError(402, "insufficient_vsc", "Недостаточно VSC")
    PLAYERS[pid]["vsc"] -= price


def step_jobs(pid):
    """The AI stand-in's worker: each status poll moves the player's jobs one step on; a done job
    becomes the player's emoji, with the sent photo as its image (on moderation)."""
    for j in VSC["jobs"]:
        if j["player"] != pid or j["status"] not in ("queued", "processing"):
            continue
        if j["status"] == "queued":
            j["status"] = "processing"
        elif j["image"][:2] != b"\xff\xd8":
            j["status"], j["error"] = "error", "Фото не распознано"
            PLAYERS[pid]["vsc"] += AI_PRICE
        else:
            eid = max(VSC["emoji"]) + 1
            path = f"/media/emoji/{eid}.jpg"
            IMAGES[path] = ("image/jpeg", j["image"])
            VSC["emoji"][eid] = dict(zip(EMOJI_FIELDS, (eid, j["name"], "", j["price_vsc"], 1, 0, pid, path, "moderation")))
            VSC["owned"].add((pid, eid))
            j["status"] = "done"


@route("GET", "/api/customer/game/vsc/status")
def vsc_status(q, body):
    p = PLAYERS[ME]
    pending, available = creator_funds(ME)
    jobs = [{"id": j["id"], "name": j["name"], "status": j["status"], "error": j["error"]} for j in reversed(VSC["jobs"]) if j["player"] == ME]
    emoji = VSC["emoji"].values()
    reply = {"balance": p["vsc"], "wallet_balance": VSC["wallet"].get(ME, 0.0), "bonus_balance": p["bonus"], "vsc_per_somoni": VSC_PER_SOMONI,
             "transfer_enabled": True, "transfer_min_vsc": TRANSFER_MIN, "transfer_max_daily_vsc": TRANSFER_DAILY,
             "creator_pending": pending, "creator_available": available, "creator_bonus_vsc_per_somoni": VSC_PER_SOMONI,
             "ai_creator_active": player_level(ME) >= AI_MIN_LEVEL, "ai_create_price_vsc": AI_PRICE, "ai_jobs": jobs,
             "market": [emoji_view(ME, e) for e in emoji if e["status"] == "approved" or e["creator"] == ME],
             "mine": [emoji_view(ME, e) for e in emoji if e["creator"] == ME]}
    step_jobs(ME)
    return reply


@route("POST", "/api/customer/game/vsc/buy")
def vsc_buy(q, body):
    somoni, source, p = round(vsc_amount(body, "amount_somoni"), 2), body.get("source"), PLAYERS[ME]
    if source not in ("wallet", "bonus"):
        raise ApiError(400, "bad_source", "Неизвестный счёт")
    have = VSC["wallet"].get(ME, 0.0) if source == "wallet" else p["bonus"]
    if have < somoni:
        raise ApiError(402, "insufficient_funds", "Недостаточно средств на счёте")
    if source == "wallet":
        VSC["wallet"][ME] = round(have - somoni, 2)
    else:
        p["bonus"] = round(have - somoni, 2)
    added = round(somoni * VSC_PER_SOMONI)
    p["vsc"] += added
    return {"ok": True, "vsc_added": added, "balance": p["vsc"]}


def vsc_recipient(text):
    """A player other than me by id or by phone number."""
    p = find_player(text)
    if p is None or p["id"] == ME:
        raise ApiError(404, "recipient_not_found", "Игрок не найден")
    return p


@route("GET", "/api/customer/game/vsc/player")
def vsc_player(q, body):
    p = vsc_recipient(q.get("q", ""))
    return {"player": {"id": p["id"], "name": p["name"], "phone_masked": p["phone"][:6] + "*" * (len(p["phone"]) - 8) + p["phone"][-2:]}}


@route("POST", "/api/customer/game/vsc/transfer")
def vsc_transfer(q, body):
    to, vsc = vsc_recipient(body.get("recipient", "")), int(vsc_amount(body, "amount_vsc"))
    if vsc < TRANSFER_MIN:
        raise ApiError(400, "transfer_min", f"Минимум {TRANSFER_MIN} VSC")
    today = time.strftime("%Y-%m-%d")
    sent = sum(t["amount"] for t in VSC["transfers"] if t["from"] == ME and time.strftime("%Y-%m-%d", time.localtime(t["at"])) == today)
    if sent + vsc > TRANSFER_DAILY:
        raise ApiError(429, "transfer_daily_limit", f"Сегодня можно ещё {TRANSFER_DAILY - sent} VSC")
    charge_vsc(ME, vsc)
    to["vsc"] += vsc
    VSC["transfers"].append({"from": ME, "to": to["id"], "amount": vsc, "at": time.time()})
    return {"ok": True, "balance": PLAYERS[ME]["vsc"], "recipient": to["name"], "amount_vsc": vsc}


@route("POST", "/api/customer/game/vsc/emoji/buy")
def vsc_emoji_buy(q, body):
    e = VSC["emoji"].get(int(body.get("emoji_id", 0)))
    if e is None or e["status"] != "approved":
        raise ApiError(404, "emoji_not_found", "Emoji не найден")
    if (ME, e["id"]) in VSC["owned"]:
        raise ApiError(409, "already_owned", "Emoji уже есть")
    reason = emoji_lock(ME, e)
    if reason:
        raise ApiError(403, reason + "_required", f"Нужен Level {e['required_level']}" if reason == "level" else f"Нужен Rating {e['required_rating']}")
    charge_vsc(ME, e["price_vsc"])
    VSC["owned"].add((ME, e["id"]))
    if e["creator"] and e["price_vsc"] > 0:
        VSC["earnings"].append({"player": e["creator"], "vsc": int(e["price_vsc"] * CREATOR_SHARE), "at": time.time()})
    return {"ok": True, "balance": PLAYERS[ME]["vsc"], "emoji": emoji_view(ME, e)}


@route("POST", "/api/customer/game/vsc/emoji/ai-create")
def vsc_emoji_ai_create(q, body):
    if player_level(ME) < AI_MIN_LEVEL:
        raise ApiError(403, "level_required", f"AI Emoji с Level {AI_MIN_LEVEL}")
    if sum(j["player"] == ME and j["status"] in ("queued", "processing") for j in VSC["jobs"]) >= AI_MAX_ACTIVE:
        raise ApiError(429, "ai_jobs_limit", "Подождите завершения текущей AI генерации")
    try:
        raw = base64.b64decode(str(body.get("source_image_b64", "")), validate=True)
    except ValueError:
        raw = b""
    if not raw:
        raise ApiError(400, "bad_image", "Нет фото")
    charge_vsc(ME, AI_PRICE)
    job = {"id": len(VSC["jobs"]) + 1, "player": ME, "name": str(body.get("name", "")).strip()[:40] or "My Emoji",
           "style": str(body.get("style", "")), "price_vsc": max(0, int(body.get("price_vsc", 0) or 0)), "image": raw, "status": "queued", "error": ""}
    VSC["jobs"].append(job)
    return {"ok": True, "job": {"id": job["id"], "name": job["name"], "status": job["status"]}, "balance": PLAYERS[ME]["vsc"]}


@route("POST", "/api/customer/game/vsc/creator/convert-bonus")
def vsc_creator_convert(q, body):
    vsc = int(vsc_amount(body, "amount_vsc"))
    if vsc > creator_funds(ME)[1]:
        raise ApiError(402, "insufficient_vsc", "Недостаточно доступных Creator VSC")
    VSC["paid_out"][ME] = VSC["paid_out"].get(ME, 0) + vsc
    PLAYERS[ME]["bonus"] = round(PLAYERS[ME]["bonus"] + vsc / VSC_PER_SOMONI, 2)
    return {"ok": True, "bonus_added": round(vsc / VSC_PER_SOMONI, 2), "bonus_balance": PLAYERS[ME]["bonus"]}


# ---------------------------------------------------------------- chat (FriendChatActivity)
LAST_SEND = {}   # sender id -> time of their last message
REPLY_DELAY = 1.5


def chat_add(frm, to, text, at=None):
    m = {"id": max((m["id"] for m in MESSAGES), default=0) + 1, "from": frm, "to": to, "text": text, "at": at or time.time(), "read": False}
    MESSAGES.append(m)
    return m


_m = chat_add(1, 2, "Привет! Как дела?", time.time() - 5400)
_m["read"] = True
chat_add(2, 1, "Салом! Сыграем в шашки?", time.time() - 3600)


def chat_item(m):
    return {"id": m["id"], "mine": m["from"] == ME, "read": m["read"], "message": m["text"],
            "created_at": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(m["at"]))}


def chat_friend(body_or_q):
    fid = int(body_or_q.get("friend_id", 0) or 0)
    if fid not in friends_of(ME):
        raise ApiError(403, "not_friends", "Вы не друзья")
    return fid


def friend_answers(fid, text):
    """The friend's side: reads what was sent and answers with a line built from it."""
    with LOCK:
        if fid not in friends_of(ME):
            return
        for m in MESSAGES:
            if m["from"] == ME and m["to"] == fid:
                m["read"] = True
        chat_add(fid, ME, ("Хороший вопрос! " if text.endswith("?") else "Понял 👍 ") + "«" + text[:60] + "»")


@route("GET", "/api/customer/chat/messages")
def chat_messages(q, body):
    fid, after = chat_friend(q), int(q.get("after_id", 0) or 0)
    talk = [m for m in MESSAGES if {m["from"], m["to"]} == {ME, fid}]
    items = [chat_item(m) for m in talk if m["id"] > after]
    for m in talk:
        if m["from"] == fid:
            m["read"] = True
    f = PLAYERS[fid]
    return {"items": items, "friend": {"id": fid, "name": f["name"], "avatar_url": f["avatar"] or ""},
            "last_id": max([after] + [m["id"] for m in talk])}


@route("POST", "/api/customer/chat/send")
def chat_send(q, body):
    fid, text = chat_friend(body), str(body.get("message", "")).strip()
    if not text:
        raise ApiError(400, "empty_message", "Пустое сообщение")
    if len(text) > 500:
        raise ApiError(400, "message_too_long", "Максимум 500 символов")
    now = time.time()
    if now - LAST_SEND.get(ME, 0) < 1:
        raise ApiError(429, "message_too_fast", "Слишком быстро")
    LAST_SEND[ME] = now
    m = chat_add(ME, fid, text, now)
    t = threading.Timer(REPLY_DELAY, friend_answers, (fid, text))
    t.daemon = True
    t.start()
    return {"ok": True, "item": chat_item(m)}


# ---------------------------------------------------------------- friends (FriendsActivity)
def friend_card(pid):
    p = PLAYERS[pid]
    return {"id": pid, "name": p["name"], "avatar_url": p["avatar"] or ""}


def friend_target(pid):
    """The player asked for by id; unknown ids and the customer himself are refused."""
    if pid not in PLAYERS:
        raise ApiError(404, "player_not_found", "Игрок не найден")
    if pid == ME:
        raise ApiError(400, "cannot_add_self", "Это вы")
    return pid


@route("GET", "/api/customer/friends")
def friends_list(q, body):
    return {"ok": True, "friends": [dict(friend_card(f), unread=unread(ME, f)) for f in friends_of(ME)],
            "incoming": [friend_card(a) for a, b in sorted(REQUESTS) if b == ME]}


@route("GET", "/api/customer/friends/find")
def friends_find(q, body):
    """q is a player ID or a phone number; a phone matches on its last 9 digits."""
    p = find_player(q.get("q", ""))
    return {"ok": True, "player": friend_card(friend_target(p["id"] if p else 0))}


@route("POST", "/api/customer/friends/request")
def friends_request(q, body):
    """A request to a player who already asked the customer makes them friends at once."""
    pid = friend_target(int(body.get("player_id", 0)))
    if pid in friends_of(ME):
        raise ApiError(409, "already_friends", "Вы уже друзья")
    if (pid, ME) in REQUESTS:
        REQUESTS.discard((pid, ME))
        FRIENDS.add(frozenset((ME, pid)))
        return {"ok": True, "status": "friends"}
    REQUESTS.add((ME, pid))
    return {"ok": True, "status": "requested"}


@route("POST", "/api/customer/friends/accept")
def friends_accept(q, body):
    pid = int(body.get("player_id", 0))
    if (pid, ME) not in REQUESTS:
        raise ApiError(404, "request_not_found", "Заявка не найдена")
    REQUESTS.discard((pid, ME))
    REQUESTS.discard((ME, pid))
    FRIENDS.add(frozenset((ME, pid)))
    return {"ok": True}


# ---------------------------------------------------------------- history (GameHistoryActivity)
@route("GET", "/api/customer/game/history")
def game_history(q, body):
    titles = {g["key"]: g for g in GAMES}
    items = []
    for r in sorted((r for r in RESULTS if r["player"] == ME), key=lambda r: r["at"], reverse=True):
        g = titles.get(r["game"], {})
        items.append({"key": r["game"], "title_ru": g.get("title_ru", r["game"]), "title_tj": g.get("title_tj", r["game"]),
                      "score": r["score"], "rating_gain": r["rating_gain"], "xp_earned": r["xp_earned"],
                      "played_at": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(r["at"]))})
    return {"ok": True, "items": items}


# ---------------------------------------------------------------- NFC payment (NfcPaymentActivity) and the POS stand-in
# The customer pays from the wallet (VSC["wallet"], shared with the VSC market) or the bonus (PLAYERS[...]["bonus"]); an account
# with nothing on it can't be picked. ME is also an employee. A sale goes waiting_tap (made at the
# POS for a registered device) -> awaiting_client (the employee's reader read a customer's tap
# token) -> authorized (the customer confirmed; the money moved) -> consumed (completed at the POS),
# or cancelled (the customer cancelled the tap before confirming).
NFC_EMPLOYEES = {ME}
NFC_DEVICES = {}  # device_id -> {"device_id", "device_name", "employee", "at"}
NFC_TAPS = {}     # tap token -> {"player", "source_account", "expires", "status"}
NFC_SALES = {}    # session token -> {"token", "device_id", "amount", "status", "tap_token", "player", "source_account", "at"}
NFC_TTL = 60


def nfc_balance(pid, code):
    return VSC["wallet"].get(pid, 0.0) if code == "wallet" else float(PLAYERS[pid]["bonus"])


def nfc_accounts(pid):
    return [{"code": c, "balance": round(nfc_balance(pid, c), 2), "enabled": nfc_balance(pid, c) > 0} for c in ("wallet", "bonus")]


def nfc_sale_view(s):
    emp = NFC_DEVICES[s["device_id"]]["employee"]
    return {"token": s["token"], "status": s["status"], "amount": s["amount"], "source_account": s["source_account"],
            "cashier_username": PLAYERS[emp]["name"], "device_id": s["device_id"]}


def nfc_sale(token, statuses):
    s = NFC_SALES.get(str(token or ""))
    if s is None or s["status"] not in statuses:
        raise ApiError(404, "sale_not_found", "Продажа не найдена")
    return s


def nfc_employee_device(device_id):
    if ME not in NFC_EMPLOYEES:
        raise ApiError(403, "not_employee", "Вы не сотрудник")
    if str(device_id or "") not in NFC_DEVICES:
        raise ApiError(404, "device_not_registered", "Устройство не зарегистрировано")
    return str(device_id)


@route("GET", "/api/customer/nfc/profile")
def nfc_profile(q, body):
    return {"employee": ME in NFC_EMPLOYEES, "account_selection_version": 1, "accounts": nfc_accounts(ME)}


@route("POST", "/api/customer/nfc/client/token")
def nfc_client_token(q, body):
    source = str(body.get("source_account", ""))
    if not any(a["code"] == source and a["enabled"] for a in nfc_accounts(ME)):
        raise ApiError(400, "account_unavailable", "Счёт недоступен")
    token = secrets.token_hex(12)
    NFC_TAPS[token] = {"player": ME, "source_account": source, "expires": time.time() + NFC_TTL, "status": "active"}
    return {"ok": True, "token": token, "source_account": source, "ttl_sec": NFC_TTL}


@route("GET", "/api/customer/nfc/client/pending")
def nfc_client_pending(q, body):
    tap = str(q.get("tap_token", ""))
    t = NFC_TAPS.get(tap)
    if t is None or t["player"] != ME:
        raise ApiError(404, "tap_not_found", "Токен оплаты не найден")
    s = next((s for s in NFC_SALES.values() if s["tap_token"] == tap and s["status"] == "awaiting_client"), None)
    return {"pending": nfc_sale_view(s) if s else None}


@route("POST", "/api/customer/nfc/client/confirm")
def nfc_client_confirm(q, body):
    s = nfc_sale(body.get("session_token"), ("awaiting_client",))
    source = str(body.get("source_account", ""))
    if s["player"] != ME or source != s["source_account"]:
        raise ApiError(400, "account_mismatch", "Счёт оплаты не совпадает")
    if nfc_balance(ME, source) < s["amount"]:
        raise ApiError(400, "insufficient_funds", "Недостаточно средств")
    if source == "wallet":
        VSC["wallet"][ME] = round(VSC["wallet"][ME] - s["amount"], 2)
    else:
        PLAYERS[ME]["bonus"] = round(PLAYERS[ME]["bonus"] - s["amount"], 2)
    s["status"] = "authorized"
    return {"ok": True, "session": nfc_sale_view(s), "balance": nfc_balance(ME, source)}


@route("GET", "/api/customer/nfc/client/status")
def nfc_client_status(q, body):
    s = nfc_sale(q.get("session_token"), ("awaiting_client", "authorized", "consumed", "cancelled"))
    if s["player"] != ME:
        raise ApiError(404, "sale_not_found", "Продажа не найдена")
    return {"session": nfc_sale_view(s)}


@route("POST", "/api/customer/nfc/client/cancel")
def nfc_client_cancel(q, body):
    tap = str(body.get("tap_token", ""))
    t = NFC_TAPS.get(tap)
    if t is None or t["player"] != ME:
        raise ApiError(404, "tap_not_found", "Токен оплаты не найден")
    t["status"] = "cancelled"
    for s in NFC_SALES.values():
        if s["tap_token"] == tap and s["status"] == "awaiting_client":
            s["status"] = "cancelled"
    return {"ok": True}


@route("POST", "/api/customer/nfc/employee/device-register")
def nfc_device_register(q, body):
    device_id = str(body.get("device_id", "") or "")
    if not device_id:
        raise ApiError(400, "device_id_required", "Нет device_id")
    if ME not in NFC_EMPLOYEES:
        raise ApiError(403, "not_employee", "Вы не сотрудник")
    NFC_DEVICES[device_id] = {"device_id": device_id, "device_name": str(body.get("device_name", "")), "employee": ME, "at": time.time()}
    return {"ok": True, "device": NFC_DEVICES[device_id]}


@route("GET", "/api/customer/nfc/employee/pending")
def nfc_employee_pending(q, body):
    device_id = nfc_employee_device(q.get("device_id"))
    open_sales = [s for s in NFC_SALES.values() if s["device_id"] == device_id and s["status"] in ("waiting_tap", "awaiting_client", "authorized")]
    return {"session": nfc_sale_view(max(open_sales, key=lambda s: s["at"])) if open_sales else None}


@route("POST", "/api/customer/nfc/employee/tap")
def nfc_employee_tap(q, body):
    device_id = nfc_employee_device(body.get("device_id"))
    s = nfc_sale(body.get("session_token"), ("waiting_tap",))
    t = NFC_TAPS.get(str(body.get("tap_token", "")))
    if s["device_id"] != device_id:
        raise ApiError(404, "sale_not_found", "Продажа не найдена")
    if t is None or t["status"] != "active" or t["expires"] <= time.time():
        raise ApiError(400, "invalid_tap", "Токен клиента недействителен")
    t["status"] = "used"
    s.update(status="awaiting_client", tap_token=body["tap_token"], player=t["player"], source_account=t["source_account"])
    return {"ok": True, "session": nfc_sale_view(s)}


# POS stand-in: makes a sale for a registered device (the last registered one when no device_id
# is given) and completes a sale the customer authorized (the latest one when no session_token).
@route("POST", "/pos/sale")
def pos_sale(q, body):
    device_id = str(body.get("device_id") or max(NFC_DEVICES.values(), key=lambda d: d["at"], default={}).get("device_id", ""))
    amount = round(float(body.get("amount", 0)), 2)
    if device_id not in NFC_DEVICES:
        raise ApiError(404, "device_not_registered", "Устройство не зарегистрировано")
    if amount <= 0:
        raise ApiError(400, "bad_amount", "Сумма должна быть больше нуля")
    token = secrets.token_hex(12)
    NFC_SALES[token] = {"token": token, "device_id": device_id, "amount": amount, "status": "waiting_tap", "tap_token": "",
                        "player": None, "source_account": "", "at": time.time()}
    return {"ok": True, "session": nfc_sale_view(NFC_SALES[token])}


@route("POST", "/pos/complete")
def pos_complete(q, body):
    authorized = [s for s in NFC_SALES.values() if s["status"] == "authorized"]
    s = nfc_sale(body.get("session_token") or max(authorized, key=lambda s: s["at"], default={}).get("token"), ("authorized",))
    s["status"] = "consumed"
    return {"ok": True, "session": nfc_sale_view(s)}


# ---------------------------------------------------------------- basket (GameActivity)
# Start gives the falling items per column; finish replays the basket events at each landing.
PRODUCTS, OTHERS = ["🍎", "🥛", "🍞", "🧀", "🍌", "🥚"], ["🧱", "🔩", "👟", "🔧"]


@route("POST", "/api/customer/game/basket/start")
def basket_start(q, body):
    rnd, items, fall, columns = random.Random(), [], 2400, 4
    for i, spawn in enumerate(range(600, 42000, 900)):
        product = rnd.random() < 0.7
        items.append({"id": i + 1, "column": rnd.randrange(columns), "kind": "product" if product else "other",
                      "emoji": rnd.choice(PRODUCTS if product else OTHERS), "spawn_ms": spawn, "land_ms": spawn + fall})
    return open_session("basket", {"columns": columns, "fall_ms": fall, "items": items}, 45)


@route("POST", "/api/customer/game/basket/finish")
def basket_finish(q, body):
    s = close_session("basket", body)
    p, elapsed = s["payload"], within(s, body)
    evs = events(body, "basket_events")
    caught = missed = other = 0
    for o in p["items"]:
        if o["land_ms"] > elapsed:
            continue
        column = p["columns"] // 2
        for e in evs:
            if float(e.get("t", 0)) <= o["land_ms"]:
                column = int(e.get("column", column))
        if column == o["column"] and o["kind"] == "product":
            caught += 1
        elif column == o["column"]:
            other += 1
        elif o["kind"] == "product":
            missed += 1
    return record_result("basket", s["player"], max(0, caught * 10 - other * 5), {"caught": caught, "missed": missed, "other": other}, elapsed)


# ---------------------------------------------------------------- find_product (FindProductActivity)
# Products the rounds are drawn from: (emoji, Russian name, Tajik name); the id is the place + 1.
FIND_PRODUCTS = [("🍎", "Яблоко", "Себ"), ("🍌", "Банан", "Банан"), ("🍞", "Хлеб", "Нон"), ("🥛", "Молоко", "Шир"),
                 ("🧀", "Сыр", "Панир"), ("🥚", "Яйца", "Тухм"), ("🍅", "Помидор", "Помидор"), ("🥕", "Морковь", "Сабзӣ"),
                 ("🍉", "Арбуз", "Тарбуз"), ("🍇", "Виноград", "Ангур"), ("🍋", "Лимон", "Лимӯ"), ("🥔", "Картофель", "Картошка"),
                 ("🧅", "Лук", "Пиёз"), ("🍗", "Курица", "Мурғ"), ("🍫", "Шоколад", "Шоколад"), ("☕", "Кофе", "Қаҳва"),
                 ("🍵", "Чай", "Чой"), ("🍚", "Рис", "Биринҷ")]


# --- find_product: start gives rounds of nine products and the one to find; finish replays the taps.
@route("POST", "/api/customer/game/find_product/start")
def find_product_start(q, body):
    rnd, rounds = random.Random(), []
    for _ in range(12):
        picks = rnd.sample(range(len(FIND_PRODUCTS)), 9)
        items = [{"id": i + 1, "emoji": FIND_PRODUCTS[i][0], "name_ru": FIND_PRODUCTS[i][1], "name_tj": FIND_PRODUCTS[i][2]} for i in picks]
        rounds.append({"target": rnd.choice(picks) + 1, "items": items})
    return open_session("find_product", {"rounds": rounds}, 45)


@route("POST", "/api/customer/game/find_product/finish")
def find_product_finish(q, body):
    s = close_session("find_product", body)
    rounds, elapsed = s["payload"]["rounds"], within(s, body)
    found = wrong = 0
    for e in events(body, "tap_events"):
        # Rounds go in order and move on only at the right tap, so the round in play is the count found.
        if float(e.get("t", 0)) > elapsed or found >= len(rounds):
            break
        if int(e.get("round", -1)) != found:
            continue
        r, item = rounds[found], int(e.get("item", 0))
        if item == r["target"]:
            found += 1
        elif any(i["id"] == item for i in r["items"]):
            wrong += 1
    return record_result("find_product", s["player"], max(0, found * 10 - wrong * 3), {"found": found, "wrong": wrong}, elapsed)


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
# Squares are r * 8 + c, row 0 at the top; 1/2 a player man/king moving up, -1/-2 the bot's.
CK_DIRS = ((-1, -1), (-1, 1), (1, -1), (1, 1))


def ck_board():
    return [(-1 if s // 8 < 3 else 1 if s // 8 > 4 else 0) if (s // 8 + s % 8) % 2 else 0 for s in range(64)]


def ck_moves(b, side, chain=-1):
    """Legal (from, to) moves in CheckersActivity.moves' order: men forward only, kings both ways,
    capture compulsory, and during a multi-jump only the jumping piece's next jumps."""
    steps, jumps = [], []
    for s in range(64):
        if b[s] * side <= 0 or (chain >= 0 and s != chain):
            continue
        for dr, dc in CK_DIRS:
            if abs(b[s]) == 1 and dr != -side:
                continue
            r, c = s // 8 + dr, s % 8 + dc
            if not (0 <= r < 8 and 0 <= c < 8):
                continue
            if b[r * 8 + c] == 0:
                steps.append((s, r * 8 + c))
            elif b[r * 8 + c] * side < 0 and 0 <= r + dr < 8 and 0 <= c + dc < 8 and b[(r + dr) * 8 + c + dc] == 0:
                jumps.append((s, (r + dr) * 8 + c + dc))
    return jumps if jumps or chain >= 0 else steps


def ck_apply(b, f, t):
    """Plays a legal move; returns the square that must keep jumping, or -1 when the turn passes."""
    p, b[f], b[t] = b[f], 0, b[f]
    jump = abs(t // 8 - f // 8) == 2
    if jump:
        b[(f + t) // 2] = 0
    if abs(p) == 1 and t // 8 == (0 if p > 0 else 7):
        b[t] = 2 * p
        return -1
    return t if jump and ck_moves(b, 1 if p > 0 else -1, t) else -1


# --- checkers: start says who moves first and seeds the bot; finish replays the game move by move.
@route("POST", "/api/customer/game/checkers/start")
def checkers_start(q, body):
    rnd = random.Random()
    return open_session("checkers", {"first": rnd.choice(["player", "bot"]), "seed": rnd.randrange(1, 2 ** 31)}, 300)


@route("POST", "/api/customer/game/checkers/finish")
def checkers_finish(q, body):
    s = close_session("checkers", body)
    p, elapsed = s["payload"], within(s, body)
    evs = [e for e in events(body, "move_events") if float(e.get("t", 0)) <= elapsed]
    b, side, chain, seed, moves = ck_board(), 1 if p["first"] == "player" else -1, -1, p["seed"], 0
    while True:
        legal = ck_moves(b, side, chain)
        if not legal or (side > 0 and moves == len(evs)):
            break
        if side < 0:
            # The bot: the same generator and pick as CheckersActivity.botTurn.
            seed = (seed * 1103515245 + 12345) % 2 ** 31
            f, t = legal[seed % len(legal)]
        else:
            f, t = int(evs[moves].get("from", -1)), int(evs[moves].get("to", -1))
            if (f, t) not in legal:
                break
            moves += 1
        chain = ck_apply(b, f, t)
        if chain < 0:
            side = -side
    mine, theirs = sum(1 for x in b if x > 0), sum(1 for x in b if x < 0)
    # The side left without a move loses; a game stopped by time (or an illegal move) goes to the
    # side with more pieces.
    if not legal:
        winner = "bot" if side > 0 else "player"
    else:
        winner = "player" if mine > theirs else "bot" if theirs > mine else "draw"
    captured = 12 - theirs
    score = {"player": 100, "draw": 30, "bot": 0}[winner] + captured * 5
    return record_result("checkers", s["player"], score, {"winner": winner, "captured": captured, "moves": moves}, elapsed)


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
