// Local stand-in for the app's servers (not the real service): the comments API under /api/.
//   GET  commenter/token/new                      -> {success, commenterToken}
//   GET  oauth/exampleapp/callback?commenterToken&googleAccessToken   (signs the token in)
//   GET  oauth/exampleapp/huawei_callback?commenterToken&idToken
//   POST commenter/self, comment/rootlist, comment/subtreelist, comment/context, comment/new,
//        comment/delete, commenter/block, commenter/blockedCommenters, commenter/unblock,
//        commenter/ban, commenter/banned, commenter/unban, commenter/update-name  (JSON bodies)
// Answers {success:false, message} with HTTP 200 for a bad token or a refused action (the app
// reads "success"), 404 for an unknown comment. State: data/comments.json plus what clients sent.
package stubs.server;

import stubs.server.StubServer.BadRequest;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the comment endpoints from in-memory maps that the constructor fills once from
 * comments.json; changes are never written back. handle strips the /api/ prefix and holds this
 * object's lock for the whole request. The two sign-in callbacks go to signIn, and every operation
 * with a JSON body goes to post, which first turns the body's commenterToken into a commenter
 * (null while the token is unknown or not yet signed in). Lists are built by roots, which filters
 * by path and visible and then sorts, and by page, which counts visible replies and adds each
 * author's view. addReplies gives replies depth-first, oldest first. A new comment is stored at
 * once and reported as approved, and a deleted comment is only flagged.
 */
final class CommentsService implements StubServer.Service {
    private static final String ROOT = "root";

    private static final class Commenter {
        String hex;
        String name;
        boolean moderator;
        final Set<String> blocked = new LinkedHashSet<>();
    }

    private static final class Comment {
        String hex;
        String path;
        String parentHex;
        String commenterHex;
        String markdown;
        long created;
        long score;
        boolean deleted;
    }

    private final Map<String, Commenter> commenters = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> commenter hex, "" until signed in
    private final Map<String, String> accessTokens = new HashMap<>(); // seeded sign-in identities
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    private final Set<String> banned = new LinkedHashSet<>();

    CommentsService(Path dataDir) throws IOException {
        Map<String, Object> data = StubServer.readJsonFile(dataDir.resolve("comments.json"));
        for (Object o : Json.list(data, "commenters")) {
            Commenter c = new Commenter();
            c.hex = Json.str(o, "commenterHex");
            c.name = Json.str(o, "name");
            c.moderator = Json.bool(o, "isModerator");
            commenters.put(c.hex, c);
            if (Json.str(o, "token") != null) tokens.put(Json.str(o, "token"), c.hex);
            if (Json.str(o, "accessToken") != null) accessTokens.put(Json.str(o, "accessToken"), c.hex);
        }
        for (Object o : Json.list(data, "comments")) {
            Comment c = new Comment();
            c.hex = Json.str(o, "commentHex");
            c.path = Json.str(o, "path");
            c.parentHex = Json.str(o, "parentHex") == null ? ROOT : Json.str(o, "parentHex");
            c.commenterHex = Json.str(o, "commenterHex");
            c.markdown = Json.str(o, "markdown");
            Long t = StubServer.parseUtc(Json.str(o, "creationDate"));
            c.created = t == null ? 0 : t;
            c.score = (long) Json.num(o, "score", 0);
            comments.put(c.hex, c);
        }
    }

    @Override
    public Reply handle(Req r) {
        if (!r.path.startsWith("/api/")) return null;
        String op = r.path.substring("/api/".length());
        synchronized (this) {
            switch (op) {
                case "commenter/token/new": {
                    r.requireMethod("GET", "POST");
                    String token = StubServer.randomHex(32);
                    tokens.put(token, "");
                    return Reply.json(Json.obj("success", true, "commenterToken", token));
                }
                case "oauth/exampleapp/callback":
                    r.requireMethod("GET", "POST");
                    return signIn(r, "google", r.param("googleAccessToken"));
                case "oauth/exampleapp/huawei_callback":
                    r.requireMethod("GET", "POST");
                    return signIn(r, "huawei", r.param("idToken"));
                case "commenter/self":
                case "comment/rootlist":
                case "comment/subtreelist":
                case "comment/context":
                case "comment/new":
                case "comment/delete":
                case "commenter/block":
                case "commenter/blockedCommenters":
                case "commenter/unblock":
                case "commenter/ban":
                case "commenter/banned":
                case "commenter/unban":
                case "commenter/update-name":
                    r.requireMethod("POST");
                    return post(op, r.jsonBody());
                default:
                    return null;
            }
        }
    }

    private Reply signIn(Req r, String provider, String accessToken) {
        String token = r.param("commenterToken");
        if (token == null || !tokens.containsKey(token)) throw new BadRequest(400, "badToken", "Unknown commenterToken");
        if (accessToken == null || accessToken.isEmpty()) throw new BadRequest(400, "badRequest", "access token missing");
        String hex = accessTokens.get(accessToken);
        if (hex == null) {
            // a new sign-in identity, derived from the provider's token
            hex = StubServer.sha256(provider + ":" + accessToken);
            if (!commenters.containsKey(hex)) {
                Commenter c = new Commenter();
                c.hex = hex;
                c.name = (provider.equals("google") ? "Google user " : "Huawei user ") + hex.substring(0, 4);
                commenters.put(hex, c);
            }
            accessTokens.put(accessToken, hex);
        }
        tokens.put(token, hex);
        return Reply.json(Json.obj("success", true));
    }

    private Reply post(String op, Map<String, Object> b) {
        Commenter me = commenter(Json.str(b, "commenterToken"));
        switch (op) {
            case "commenter/self":
                if (me == null) return refuse("Invalid commenter token");
                return ok("commenter", view(me));
            case "comment/rootlist":
                return rootList(b, me);
            case "comment/subtreelist":
                return subtree(b, me);
            case "comment/context":
                return context(b);
            case "comment/new":
                return newComment(b, me);
            case "comment/delete": {
                if (me == null) return refuse("Invalid commenter token");
                Comment c = comments.get(Json.str(b, "commentHex"));
                if (c == null || c.deleted) return refuse("Comment not found");
                if (!c.commenterHex.equals(me.hex) && !me.moderator) return refuse("Only the author or a moderator can delete this comment");
                c.deleted = true;
                return ok("message", "Comment deleted");
            }
            case "commenter/block": {
                if (me == null) return refuse("Invalid commenter token");
                String target = Json.str(b, "commenterHex");
                if (target == null || target.isEmpty()) {
                    Comment c = comments.get(Json.str(b, "commentHex"));
                    target = c == null ? null : c.commenterHex;
                }
                if (target == null || !commenters.containsKey(target)) return refuse("Commenter not found");
                if (target.equals(me.hex)) return refuse("You cannot block yourself");
                me.blocked.add(target);
                return ok();
            }
            case "commenter/blockedCommenters": {
                if (me == null) return refuse("Invalid commenter token");
                List<Object> list = new ArrayList<>();
                for (String hex : me.blocked) list.add(view(commenters.get(hex)));
                return ok("blockedCommenters", list);
            }
            case "commenter/unblock":
                if (me == null) return refuse("Invalid commenter token");
                me.blocked.remove(Json.str(b, "commenterHex"));
                return ok();
            case "commenter/ban":
            case "commenter/unban":
            case "commenter/banned": {
                if (me == null) return refuse("Invalid commenter token");
                if (!me.moderator) return refuse("Only moderators can do this");
                if (op.equals("commenter/banned")) {
                    List<Object> list = new ArrayList<>();
                    for (String hex : banned) list.add(view(commenters.get(hex)));
                    return ok("bannedCommenters", list);
                }
                Commenter target = commenters.get(Json.str(b, "commenterHex"));
                if (target == null) return refuse("Commenter not found");
                if (op.equals("commenter/unban")) {
                    banned.remove(target.hex);
                } else {
                    if (target.moderator) return refuse("Moderators cannot be banned");
                    banned.add(target.hex);
                }
                return ok();
            }
            case "commenter/update-name": {
                if (me == null) return refuse("Invalid commenter token");
                String name = Json.str(b, "name") == null ? "" : Json.str(b, "name").trim();
                if (name.isEmpty() || name.length() > 60) return refuse("The name must have 1 to 60 characters");
                me.name = name;
                return ok();
            }
            default:
                throw new IllegalStateException(op);
        }
    }

    private Reply rootList(Map<String, Object> b, Commenter me) {
        List<Comment> roots = roots(Json.str(b, "path"), me, Json.str(b, "sort"));
        int page = Math.max(1, (int) Json.num(b, "page", 1));
        int perPage = Math.max(0, (int) Json.num(b, "per_page", 0));
        int from = (int) Math.min(roots.size(), (long) (page - 1) * perPage);
        return page(roots.subList(from, Math.min(roots.size(), from + perPage)), roots.size(), page, me);
    }

    private Reply subtree(Map<String, Object> b, Commenter me) {
        Comment parent = comments.get(Json.str(b, "parentHex"));
        String path = Json.str(b, "path");
        if (parent == null || parent.deleted || (path != null && !path.isEmpty() && !path.equals(parent.path))) {
            return Reply.json(404, Json.obj("success", false, "message", "Comment not found"));
        }
        List<Comment> out = new ArrayList<>();
        out.add(parent);
        addReplies(parent, me, out);
        return page(out, roots(parent.path, me, null).size(), 1, me);
    }

    private Reply context(Map<String, Object> b) {
        Comment c = comments.get(Json.str(b, "commentHex"));
        if (c == null || c.deleted) return Reply.json(404, Json.obj("success", false, "message", "Comment not found"));
        Comment top = c;
        while (!ROOT.equals(top.parentHex) && comments.containsKey(top.parentHex)) top = comments.get(top.parentHex);
        int position = roots(top.path, null, null).indexOf(top);
        return ok("rootParentHex", top == c ? ROOT : top.hex, "rootParentPosition", position);
    }

    private Reply newComment(Map<String, Object> b, Commenter me) {
        if (me == null) return refuse("Invalid commenter token");
        if (banned.contains(me.hex)) return refuse("You are banned from commenting");
        String markdown = Json.str(b, "markdown") == null ? "" : Json.str(b, "markdown").trim();
        String path = Json.str(b, "path");
        String parentHex = Json.str(b, "parentHex") == null || Json.str(b, "parentHex").isEmpty() ? ROOT : Json.str(b, "parentHex");
        if (markdown.isEmpty()) return refuse("The comment is empty");
        if (path == null || path.isEmpty()) return refuse("path missing");
        if (!ROOT.equals(parentHex)) {
            Comment parent = comments.get(parentHex);
            if (parent == null || parent.deleted || !parent.path.equals(path)) return refuse("Parent comment not found");
        }
        Comment c = new Comment();
        c.hex = StubServer.randomHex(32);
        c.path = path;
        c.parentHex = parentHex;
        c.commenterHex = me.hex;
        c.markdown = markdown;
        c.created = System.currentTimeMillis();
        comments.put(c.hex, c);
        return ok("commentHex", c.hex, "state", "approved", "html", html(markdown));
    }

    // ------------------------------------------------------------------ helpers

    private Commenter commenter(String token) {
        String hex = token == null ? null : tokens.get(token);
        return hex == null || hex.isEmpty() ? null : commenters.get(hex);
    }

    private boolean visible(Comment c, Commenter me) {
        if (c.deleted) return false;
        boolean mine = me != null && me.hex.equals(c.commenterHex);
        if (banned.contains(c.commenterHex) && !mine && (me == null || !me.moderator)) return false;
        return me == null || !me.blocked.contains(c.commenterHex);
    }

    private List<Comment> roots(String path, Commenter me, String sort) {
        List<Comment> roots = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (ROOT.equals(c.parentHex) && c.path.equals(path) && visible(c, me)) roots.add(c);
        }
        Comparator<Comment> newest = Comparator.comparingLong((Comment c) -> c.created).reversed();
        if ("oldest".equals(sort)) roots.sort(Comparator.comparingLong(c -> c.created));
        else if ("top".equals(sort)) roots.sort(Comparator.comparingLong((Comment c) -> -c.score).thenComparing(newest));
        else roots.sort(newest);
        return roots;
    }

    private void addReplies(Comment parent, Commenter me, List<Comment> out) {
        List<Comment> replies = new ArrayList<>();
        for (Comment c : comments.values()) if (parent.hex.equals(c.parentHex) && visible(c, me)) replies.add(c);
        replies.sort(Comparator.comparingLong(c -> c.created));
        for (Comment c : replies) {
            out.add(c);
            addReplies(c, me, out);
        }
    }

    private Reply page(List<Comment> list, int total, int page, Commenter me) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> people = new LinkedHashMap<>();
        for (Comment c : list) {
            int replies = 0;
            for (Comment o : comments.values()) if (c.hex.equals(o.parentHex) && visible(o, me)) replies++;
            out.add(Json.obj("commentHex", c.hex, "commenterHex", c.commenterHex, "parentHex", c.parentHex,
                    "markdown", c.markdown, "html", html(c.markdown), "creationDate", StubServer.isoMillis(c.created),
                    "score", c.score, "direction", 0, "deleted", false, "repliesCount", replies));
            people.put(c.commenterHex, view(commenters.get(c.commenterHex)));
        }
        return ok("page", page, "totalComments", total, "isModerator", me != null && me.moderator,
                "comments", out, "commenters", people);
    }

    private static Map<String, Object> view(Commenter c) {
        return Json.obj("commenterHex", c.hex, "name", c.name, "isModerator", c.moderator);
    }

    private static String html(String markdown) {
        String e = markdown.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        StringBuilder sb = new StringBuilder();
        for (String para : e.split("\\n\\s*\\n")) sb.append("<p>").append(para.trim().replace("\n", "<br>")).append("</p>");
        return sb.toString();
    }

    private static Reply ok(Object... kv) {
        Map<String, Object> m = Json.obj("success", true);
        m.putAll(Json.obj(kv));
        return Reply.json(m);
    }

    private static Reply refuse(String message) {
        return Reply.json(Json.obj("success", false, "message", message));
    }
}
