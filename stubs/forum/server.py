#!/usr/bin/env python3
# Stand-in for a forum's XML-RPC endpoint, for tests and local runs: keeps forums, topics,
# accounts, subscriptions and conversations in memory from the data file it is started with.
#
#   python3 stubs/forum/server.py PORT DATAFILE   ->  http://127.0.0.1:PORT/mobiquo/mobiquo.php
#
# Sessions go by cookie (login sets "session=<id>"). User names travel as base64 of UTF-8 bytes,
# other text as strings, dates as dateTime.iso8601; None is never sent.
import functools
import http.cookies
import json
import secrets
import sys
from datetime import datetime, timedelta
from xmlrpc.client import Binary, DateTime
from xmlrpc.server import SimpleXMLRPCRequestHandler, SimpleXMLRPCServer

NOT_SIGNED_IN = {"result": False, "result_text": "You are not signed in"}
NO_SUCH_USER = {"result": False, "result_text": "No such user"}
TOPIC_DEFAULTS = {"repliers": [], "reply_number": 0, "view_number": 0, "like_count": 0, "short_content": "",
                  "sticky": False, "announcement": False, "closed": False, "deleted": False}

state = {}  # the data file's content; the methods change it in place
sessions = {}  # session id -> user_id
current = {"user_id": None, "new_session": None}  # the request being served (one at a time)
methods = []

def rpc(fn):
    """Registers fn as an XML-RPC method under its own name."""
    methods.append(fn)
    return fn

def for_user(fn):
    """Registers fn as a method for signed-in users: fn(user, *params); guests get NOT_SIGNED_IN."""
    @functools.wraps(fn)
    def serve(*params):
        user = me()
        return fn(user, *params) if user else NOT_SIGNED_IN
    return rpc(serve)

def load(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    state.update(data, topics=[], conversations=[])
    for t in data["topics"]:
        add_topic(t, datetime.fromisoformat(t["date"]))
    for c in data["conversations"]:
        state["conversations"].append(dict(c, date=datetime.fromisoformat(c["date"])))
    g = data["generate"]["topics"]  # one forum's bulk topics: one per title, each hours_apart older
    for i, title in enumerate(g["titles"]):
        repliers = g["repliers"][i % len(g["repliers"])]
        add_topic({"topic_id": str(g["first_id"] + i), "forum_id": g["forum_id"], "title": title,
                   "author_id": g["authors"][i % len(g["authors"])], "repliers": repliers,
                   "reply_number": 2 * len(repliers) + i % 3, "view_number": 40 + 11 * i, "like_count": i % 6,
                   "short_content": g["short_content"].format(title=title)},
                  datetime.fromisoformat(g["newest"]) - timedelta(hours=g["hours_apart"] * i))

def add_topic(t, date):
    state["topics"].append({**TOPIC_DEFAULTS, **t, "date": date})

# ---- lookups -------------------------------------------------------------------------------

def text(value):
    return value.data.decode("utf-8") if isinstance(value, Binary) else str(value)

def name_of(account):
    return Binary(account["username"].encode("utf-8"))

def account(user_id="", username=""):
    key, value = ("user_id", user_id) if user_id else ("username", username)
    return next((a for a in state["accounts"] if a[key] == value), None)

def me():
    return account(current["user_id"]) if current["user_id"] else None

def walk(forums):
    for f in forums:
        yield f
        yield from walk(f.get("child", []))

def forum(forum_id):
    return next((f for f in walk(state["forums"]) if f["forum_id"] == forum_id), None)

def topic(topic_id):
    return next((t for t in state["topics"] if t["topic_id"] == topic_id), None)

def newest(keep):
    """The topics that keep() accepts, newest first."""
    found = [t for t in state["topics"] if keep(t)]
    return sorted(found, key=lambda t: (t["date"], int(t["topic_id"])), reverse=True)

def visible(keep):
    return newest(lambda t: not t["deleted"] and keep(t))

def page(items, start, end):
    return items[max(int(start), 0):int(end) + 1]

# ---- answers -------------------------------------------------------------------------------

def forum_struct(f, parent_id, user):
    ids = {x["forum_id"] for x in walk([f])}
    s = {"forum_id": f["forum_id"], "forum_name": f["name"], "description": f.get("description", ""),
         "parent_id": parent_id, "sub_only": f.get("sub_only", False), "url": f.get("url", ""),
         "new_post": bool(user) and any(t["forum_id"] in ids and t["topic_id"] not in user["read"]
                                        for t in visible(lambda t: True)),
         "is_locked": f.get("locked", False)}
    if user:
        s["can_read"] = f.get("can_read", True)
    children = [forum_struct(c, f["forum_id"], user) for c in f.get("child", [])]
    if children:
        s["child"] = children
    return s

def topic_struct(t, user):
    author = account(t["author_id"])
    return {"forum_id": t["forum_id"], "forum_name": forum(t["forum_id"])["name"], "topic_id": t["topic_id"],
            "topic_title": t["title"], "topic_author_id": t["author_id"], "topic_author_name": name_of(author),
            "icon_url": author.get("icon_url", ""), "last_reply_time": DateTime(t["date"]),
            "reply_number": t["reply_number"], "view_number": t["view_number"], "like_count": t["like_count"],
            "new_post": bool(user) and t["topic_id"] not in user["read"],
            "is_subscribed": bool(user) and t["topic_id"] in user["subscribed_topics"],
            "is_closed": t["closed"], "is_deleted": t["deleted"], "short_content": t["short_content"]}

def structs(topics):
    return [topic_struct(t, me()) for t in topics]

def topic_list(topics, start, end):
    return {"result": True, "total_topic_num": len(topics), "topics": structs(page(topics, start, end))}

def about_user(username, user_id, answer):
    """answer(user_id) for the user named by user_id (when given) or else by username."""
    user = account(user_id=text(user_id)) if text(user_id) else account(username=text(username))
    return answer(user["user_id"]) if user else NO_SUCH_USER

def conv_struct(c):
    people = {uid: {"username": name_of(account(uid)), "icon_url": account(uid).get("icon_url", "")}
              for uid in c["participants"]}
    return {"conv_id": c["conv_id"], "conv_subject": c["subject"], "msg_author_id": c["author_id"],
            "last_conv_time": DateTime(c["date"]), "participants": people}

def next_id(items, key):
    return str(max([int(x[key]) for x in items] + [0]) + 1)

# ---- methods -------------------------------------------------------------------------------

@rpc
def get_config():
    c = state["config"]
    return {"guest_search": c["guest_search"], "permission_info": c["permission_info"],
            "show_unread": c["show_unread"], "version": c.get("version", "")}

@rpc
def login(username, password):
    a = account(username=text(username))
    if not a or a["password"] != text(password):
        return {"result": False, "result_text": "Wrong user name or password"}
    sid = secrets.token_hex(16)
    sessions[sid] = current["user_id"] = a["user_id"]
    current["new_session"] = sid
    return {"result": True, "result_text": "", "user_id": a["user_id"], "username": name_of(a), "can_pm": True}

@rpc
def get_forum():
    return [forum_struct(f, "-1", me()) for f in state["forums"]]

@rpc
def get_topic(forum_id, start=0, end=19, mode=""):
    fid, kind = text(forum_id), {"TOP": "sticky", "ANN": "announcement"}.get(text(mode))  # "": neither
    found = newest(lambda t: t["forum_id"] == fid and (t[kind] if kind else not (t["sticky"] or t["announcement"])))
    return {"total_topic_num": len(found), "forum_id": fid, "topics": structs(page(found, start, end))}

@for_user
def get_subscribed_topic(user, start=0, end=19):
    return topic_list(visible(lambda t: t["topic_id"] in user["subscribed_topics"]), start, end)

@for_user
def get_subscribed_forum(user):
    forums = [forum_struct(forum(fid), "", user) for fid in user["subscribed_forums"] if forum(fid)]
    keys = ("forum_id", "forum_name", "description", "new_post", "is_locked")
    return {"result": True, "total_forums_num": len(forums), "forums": [{k: f[k] for k in keys} for f in forums]}

@for_user
def get_unread_topic(user, start=0, end=19):
    return topic_list(visible(lambda t: t["topic_id"] not in user["read"]), start, end)

@rpc
def get_latest_topic(start=0, end=19):
    return topic_list(visible(lambda t: True), start, end)

@rpc
def get_participated_topic(username="", start=0, end=19, search_id="", user_id=""):
    return about_user(username, user_id, lambda uid: topic_list(
        visible(lambda t: t["author_id"] == uid or uid in t["repliers"]), start, end))

@rpc
def get_user_topic(username="", user_id=""):
    return about_user(username, user_id, lambda uid: {
        "result": True, "topics": structs(visible(lambda t: t["author_id"] == uid))})

@rpc
def get_user_reply_post(username="", user_id=""):
    return about_user(username, user_id, lambda uid: {
        "result": True, "topics": structs(visible(lambda t: uid in t["repliers"]))})

@rpc
def search_topic(query, start=0, end=19):
    if not me() and not state["config"]["guest_search"]:
        return {"result": False, "result_text": "Sign in to search"}
    q = text(query).lower()
    return topic_list(visible(lambda t: q in t["title"].lower() or q in t["short_content"].lower()), start, end)

@for_user
def subscribe_topic(user, topic_id):
    if not topic(text(topic_id)):
        return {"result": False, "result_text": "No such topic"}
    if text(topic_id) not in user["subscribed_topics"]:
        user["subscribed_topics"].append(text(topic_id))
    return {"result": True, "result_text": ""}

@for_user
def unsubscribe_topic(user, topic_id):
    if not topic(text(topic_id)):
        return {"result": False, "result_text": "No such topic"}
    if text(topic_id) in user["subscribed_topics"]:
        user["subscribed_topics"].remove(text(topic_id))
    return {"result": True, "result_text": ""}

@for_user
def new_topic(user, forum_id, subject, body=""):
    if not forum(text(forum_id)):
        return {"result": False, "result_text": "No such forum"}
    if not text(subject).strip():
        return {"result": False, "result_text": "A subject is needed"}
    tid = next_id(state["topics"], "topic_id")
    add_topic({"topic_id": tid, "forum_id": text(forum_id), "title": text(subject), "author_id": user["user_id"],
               "short_content": text(body)[:200]}, datetime.now().replace(microsecond=0))
    user["read"].append(tid)  # one's own topic is not unread
    return {"result": True, "result_text": "", "topic_id": tid}

@for_user
def get_conversations(user, start=0, end=19):
    mine = [c for c in state["conversations"] if user["user_id"] in c["participants"]]
    mine.sort(key=lambda c: (c["date"], int(c["conv_id"])), reverse=True)
    return {"result": True, "total_conversation_num": len(mine),
            "list": [conv_struct(c) for c in page(mine, start, end)]}

@for_user
def new_conversation(user, recipients, subject, body=""):
    others = [account(username=text(r)) for r in recipients]
    if not others or None in others:
        return NO_SUCH_USER
    people = dict.fromkeys([user["user_id"]] + [a["user_id"] for a in others])  # in order, no repeats
    cid = next_id(state["conversations"], "conv_id")
    state["conversations"].append({"conv_id": cid, "subject": text(subject), "body": text(body),
                                   "author_id": user["user_id"], "participants": list(people),
                                   "date": datetime.now().replace(microsecond=0)})
    return {"result": True, "result_text": "", "conv_id": cid}

# ---- HTTP ----------------------------------------------------------------------------------

class Handler(SimpleXMLRPCRequestHandler):
    rpc_paths = ("/mobiquo/mobiquo.php",)

    def do_POST(self):
        cookie = http.cookies.SimpleCookie()
        try:
            cookie.load(self.headers.get("Cookie", ""))
        except http.cookies.CookieError:
            pass
        sid = cookie["session"].value if "session" in cookie else None
        current.update(user_id=sessions.get(sid), new_session=None)
        super().do_POST()

    def end_headers(self):
        if current["new_session"]:
            self.send_header("Set-Cookie", f"session={current['new_session']}; Path=/")
        super().end_headers()

def main():
    port, datafile = int(sys.argv[1]), sys.argv[2]
    load(datafile)
    server = SimpleXMLRPCServer(("127.0.0.1", port), requestHandler=Handler, logRequests=False, allow_none=False)
    for fn in methods:
        server.register_function(fn)
    print(f"forum stub listening on {port}", flush=True)
    server.serve_forever()

if __name__ == "__main__":
    main()
