// Stand-in for the app's API server (which can't be had): lecture rooms (forums), their members, Q&A and polled messages; the help FAQ.
package apiserver;

import static apiserver.ApiServer.GSON;
import static apiserver.ApiServer.esc;
import static apiserver.ApiServer.map;
import static apiserver.ResourceHandlers.owner;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;
import apiserver.ApiServer.Raw;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class RoomHandlers {

	static void register(ApiServer s) {
		s.route("GET", "/forum", RoomHandlers::forums);
		s.route("GET", "/forum/(\\d+)", RoomHandlers::detail);
		s.route("GET", "/forum/(\\d+)/currusers", RoomHandlers::currusers);
		s.route("GET", "/forum/(\\d+)/page", RoomHandlers::page);
		s.route("PUT", "/forum/(\\d+)/status", RoomHandlers::status);
		s.route("GET", "/forum/(\\d+)/member/(\\d+)/status", RoomHandlers::memberstatus);
		s.route("POST", "/forum/(\\d+)/memberjoin", RoomHandlers::memberjoin);
		s.route("POST", "/forum/(\\d+)/switchtalk", RoomHandlers::switchtalk);
		s.route("DELETE", "/forum/(\\d+)/member/(\\d+)", RoomHandlers::kick);
		s.route("GET", "/forum/(\\d+)/question", RoomHandlers::questions);
		s.route("POST", "/forum/(\\d+)/question", RoomHandlers::ask);
		s.route("DELETE", "/forum/(\\d+)/question/(\\d+)", RoomHandlers::unask);
		s.route("POST", "/forum/question/comment", RoomHandlers::reply);
		s.route("DELETE", "/forum/question/comment/(\\d+)", RoomHandlers::unreply);
		s.route("POST", "/forum/question/flower", RoomHandlers::praise);
		s.route("DELETE", "/forum/question/flower/(\\d+)", RoomHandlers::unpraise);
		s.route("GET", "/forum/(\\d+)/msg", RoomHandlers::msgs);
		s.route("POST", "/forum/(\\d+)/msg", RoomHandlers::send);
		s.route("GET", "/config/kefufaqs", c -> map("totalcnt", c.store.kefufaqs.size(),
				"faqs", c.store.kefufaqs.stream().map(q -> map("question", q)).toList()));
	}

	static Store.Forum forum(Call c) throws ApiError {
		long id = Long.parseLong(c.var(1));
		return c.store.forums.stream().filter(f -> f.id == id).findFirst().orElseThrow(() -> new ApiError(1002, "课堂不存在"));
	}

	static String statusinfo(Store.Forum f) {
		switch (f.status) {
		case 1: return "未开始";
		case 100: return "即将开始";
		case 2: return "直播中";
		case 3: return "已结束";
		case 4: return "已延期";
		default: return "";
		}
	}

	/** Rooms with their status words, latest start first, one page. */
	static Object forums(Call c) throws ApiError {
		c.session();
		List<Store.Forum> all = new ArrayList<>(c.store.forums);
		all.sort(Comparator.comparingLong((Store.Forum f) -> -f.starttime));
		List<Object> items = new ArrayList<>();
		for (Store.Forum f : c.page(all, 10)) {
			items.add(map("id", f.id, "huanxinid", f.huanxinid, "name", f.name, "status", f.status, "statusinfo", statusinfo(f),
					"bcpicfile", f.bcpicfile, "starttime", f.starttime, "endtime", f.endtime, "speaker", f.speaker));
		}
		return map("totalcnt", all.size(), "items", items);
	}

	/** The room as stored, with the server's time, its speaker, its members and its share page. */
	static Object detail(Call c) throws ApiError {
		c.session();
		Store.Forum f = forum(c);
		JsonObject o = GSON.toJsonTree(f).getAsJsonObject();
		for (String hidden : new String[] {"members", "muted", "kicked", "startmin", "endmin", "deadmin", "disablealltalk"}) o.remove(hidden);
		o.add("allmembers", GSON.toJsonTree(f.members));
		o.addProperty("currusers", online(f));
		o.addProperty("currtime", System.currentTimeMillis());
		o.addProperty("statusinfo", statusinfo(f));
		o.addProperty("shareurl", c.base() + "/forum/" + f.id + "/page");
		if (f.mp4url != null && f.mp4url.startsWith("/")) o.addProperty("mp4url", c.base() + f.mp4url);
		Store.User speaker = c.store.user(f.speaker);
		if (speaker != null) {
			o.addProperty("speakername", speaker.nickname);
			o.addProperty("speakericonfile", speaker.headfile);
		}
		return o;
	}

	/** The room's share page: its name, its description and links to its pre-class document and summary where it has them. */
	static Object page(Call c) throws ApiError {
		Store.Forum f = forum(c);
		return Raw.html(esc(f.name), "<p>" + esc(f.descrip) + "</p>" + link(c, "课前资料", f.bcresid) + link(c, "课后总结", f.summaryresid));
	}

	/** A paragraph linking to the page of one of the room's documents, empty where it has none. */
	static String link(Call c, String label, long resid) {
		Store.Doc d = c.store.doc(resid);
		return d == null ? "" : "<p>" + label + ": <a href=\"" + c.base() + "/pskb/pages/" + resid + "\">" + esc(d.title) + "</a></p>";
	}

	/** Members present: those who joined and were not put out. */
	static long online(Store.Forum f) {
		return f.members.stream().filter(m -> !f.kicked.contains(m)).count();
	}

	static Object currusers(Call c) throws ApiError {
		c.session();
		return map("currusercnt", online(forum(c)));
	}

	static boolean runs(Store.Forum f, long userid) {
		return f.speaker == userid || f.managers.contains(userid);
	}

	/** The speaker or a manager sets the room's status (3 ends it). */
	static Object status(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Forum f = forum(c);
		if (!runs(f, s.userid)) throw new ApiError(1003, "无权操作该课堂");
		f.status = (int) c.num("status");
		f.statusmsg = c.str("statusmsg");
		return null;
	}

	static Object memberstatus(Call c) throws ApiError {
		c.session();
		Store.Forum f = forum(c);
		long userid = Long.parseLong(c.var(2));
		return map("userid", userid, "speaker", f.speaker == userid, "manager", f.managers.contains(userid),
				"disableAllTalk", f.disablealltalk, "disableTalk", f.muted.contains(userid), "kickout", f.kicked.contains(userid));
	}

	static Object memberjoin(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Forum f = forum(c);
		if (f.kicked.contains(s.userid)) throw new ApiError(1010, "您已被踢出聊天室，暂时无法进入");
		if (!f.members.contains(s.userid)) f.members.add(s.userid);
		return null;
	}

	/** Mutes (disableTalk true) or lets speak again the users of targetlist. */
	static Object switchtalk(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Forum f = forum(c);
		if (!runs(f, s.userid)) throw new ApiError(1003, "无权操作该课堂");
		JsonElement list = c.params.get("targetlist");
		if (c.num("targettype", 1) != 1 || list == null || !list.isJsonArray()) throw new ApiError(1001, "参数错误");
		for (JsonElement e : list.getAsJsonArray()) {
			long userid = e.getAsLong();
			f.muted.remove(userid);
			if (c.bool("disableTalk")) f.muted.add(userid);
		}
		return null;
	}

	static Object kick(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Forum f = forum(c);
		long userid = Long.parseLong(c.var(2));
		if (!runs(f, s.userid) || runs(f, userid)) throw new ApiError(1003, "无权操作该课堂");
		if (!f.kicked.contains(userid)) f.kicked.add(userid);
		return null;
	}

	static boolean overdue(Store.Forum f) {
		return f.questiondeadtime <= System.currentTimeMillis();
	}

	/** Newest questions first, one page, each with its replies (oldest first), praise count and the caller's praise. */
	static Object questions(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Forum f = forum(c);
		List<Store.Question> all = c.store.questions.stream().filter(q -> q.forumid == f.id)
				.sorted(Comparator.comparingLong((Store.Question q) -> -q.id)).toList();
		List<Object> items = new ArrayList<>();
		for (Store.Question q : c.page(all, 10)) {
			Store.User u = c.store.user(q.ownusrid);
			List<Store.QuestionFlower> flowers = c.store.questionflowers.stream().filter(x -> x.questionid == q.id).toList();
			List<Object> subcoms = new ArrayList<>();
			for (Store.QuestionComment k : c.store.questioncomments) {
				if (k.questionid == q.id) subcoms.add(map("comid", k.comid, "content", k.content, "createtime", k.createtime,
						"ownuser", owner(c.store, k.ownuserid), "reply2ownuser", owner(c.store, k.reply2userid)));
			}
			items.add(map("id", q.id, "ownusrid", q.ownusrid, "title", q.title, "content", q.content, "ismine", q.ownusrid == s.userid,
					"iconfile", u == null ? null : u.headfile, "nickname", u == null ? null : u.nickname, "createtime", q.createtime,
					"flowercnt", flowers.size(), "myflowerid", flowers.stream().filter(x -> x.userid == s.userid).mapToLong(x -> x.flowerid).sum(),
					"subcoms", subcoms));
		}
		return map("totalcnt", all.size(), "deadtime", f.questiondeadtime, "deadtimeexpire", overdue(f), "items", items);
	}

	static String content(Call c) throws ApiError {
		String content = c.str("content");
		if (content == null || content.isBlank()) throw new ApiError(1001, "内容不能为空");
		return content;
	}

	static void open(Store.Forum f) throws ApiError {
		if (overdue(f)) throw new ApiError(1008, "提问已截止");
	}

	static Object ask(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Forum f = forum(c);
		open(f);
		Store.Question q = new Store.Question();
		q.id = Store.next(c.store.questions, x -> x.id);
		q.forumid = f.id;
		q.ownusrid = s.userid;
		q.title = c.str("title");
		q.content = content(c);
		q.createtime = System.currentTimeMillis();
		c.store.questions.add(q);
		return map("id", q.id);
	}

	static Store.Question question(Store store, long id) throws ApiError {
		return store.questions.stream().filter(q -> q.id == id).findFirst().orElseThrow(() -> new ApiError(1002, "问题不存在"));
	}

	static Store.Forum forumOf(Store store, Store.Question q) {
		return store.forums.stream().filter(f -> f.id == q.forumid).findFirst().orElseThrow();
	}

	/** The owner deletes a question of this room, with its replies and praise. */
	static Object unask(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Forum f = forum(c);
		Store.Question q = question(c.store, Long.parseLong(c.var(2)));
		if (q.forumid != f.id) throw new ApiError(1002, "问题不存在");
		if (q.ownusrid != s.userid) throw new ApiError(1003, "只能删除自己的问题");
		c.store.questions.remove(q);
		c.store.questioncomments.removeIf(k -> k.questionid == q.id);
		c.store.questionflowers.removeIf(x -> x.questionid == q.id);
		return null;
	}

	/** comtype 1 answers the question questionid, comtype 2 the reply parentcomid. */
	static Object reply(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.QuestionComment k = new Store.QuestionComment();
		long comtype = c.num("comtype");
		if (comtype == 1) {
			Store.Question q = question(c.store, c.num("questionid"));
			k.questionid = q.id;
			k.reply2userid = q.ownusrid;
		} else if (comtype == 2) {
			long parentid = c.num("parentcomid");
			Store.QuestionComment parent = c.store.questioncomments.stream().filter(x -> x.comid == parentid).findFirst()
					.orElseThrow(() -> new ApiError(1002, "评论不存在"));
			k.questionid = parent.questionid;
			k.parentcomid = parent.comid;
			k.reply2userid = parent.ownuserid;
		} else {
			throw new ApiError(1001, "参数错误");
		}
		open(forumOf(c.store, question(c.store, k.questionid)));
		k.comid = Store.next(c.store.questioncomments, x -> x.comid);
		k.ownuserid = s.userid;
		k.content = content(c);
		k.createtime = System.currentTimeMillis();
		c.store.questioncomments.add(k);
		return map("comid", k.comid);
	}

	static Object unreply(Call c) throws ApiError {
		Store.Session s = c.session();
		long comid = Long.parseLong(c.var(1));
		Store.QuestionComment k = c.store.questioncomments.stream().filter(x -> x.comid == comid).findFirst()
				.orElseThrow(() -> new ApiError(1002, "评论不存在"));
		if (k.ownuserid != s.userid) throw new ApiError(1003, "只能删除自己的评论");
		c.store.questioncomments.remove(k);
		return null;
	}

	static Object praise(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Question q = question(c.store, c.num("questionid"));
		open(forumOf(c.store, q));
		if (c.store.questionflowers.stream().anyMatch(x -> x.questionid == q.id && x.userid == s.userid)) throw new ApiError(1009, "已经赞过了");
		Store.QuestionFlower x = new Store.QuestionFlower();
		x.flowerid = Store.next(c.store.questionflowers, y -> y.flowerid);
		x.questionid = q.id;
		x.userid = s.userid;
		x.createtime = System.currentTimeMillis();
		c.store.questionflowers.add(x);
		return map("flowerid", x.flowerid);
	}

	static Object unpraise(Call c) throws ApiError {
		Store.Session s = c.session();
		long flowerid = Long.parseLong(c.var(1));
		Store.QuestionFlower x = c.store.questionflowers.stream().filter(y -> y.flowerid == flowerid && y.userid == s.userid).findFirst()
				.orElseThrow(() -> new ApiError(1002, "赞不存在"));
		c.store.questionflowers.remove(x);
		return null;
	}

	/** Speaker filter 1 keeps the speaker's and guests' messages, 2 the others'. */
	static boolean speaks(Store.Forum f, long userid) {
		return f.speaker == userid || f.guests.contains(userid);
	}

	/**
	 * pollflag 0: the newest maxnum; 1: the first maxnum after lastmsgid; 2: the last maxnum before it. Oldest first;
	 * hasmore tells that more lie beyond the page in the direction asked (none beyond the newest).
	 */
	static Object msgs(Call c) throws ApiError {
		c.session();
		Store.Forum f = forum(c);
		long filter = c.num("speakerfilter", 0), flag = c.num("pollflag", 0), last = c.num("lastmsgid", 0);
		int max = (int) c.num("maxnum", 5);
		if (max <= 0 || flag < 0 || flag > 2) throw new ApiError(1001, "参数错误");
		List<Store.ForumMsg> all = c.store.forummsgs.stream().filter(m -> m.forumid == f.id)
				.filter(m -> filter == 0 || speaks(f, m.snduserid) == (filter == 1))
				.filter(m -> flag == 0 || (flag == 1 ? m.id > last : m.id < last)).toList();
		int from = flag == 1 ? 0 : Math.max(0, all.size() - max), to = Math.min(all.size(), from + max);
		return map("items", all.subList(from, to), "hasmore", flag == 1 ? to < all.size() : flag == 2 && from > 0);
	}

	/** A member who was neither put out nor muted posts a message; a file is one uploaded before. */
	static Object send(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.Forum f = forum(c);
		if (f.kicked.contains(s.userid)) throw new ApiError(1010, "您已被踢出聊天室，暂时无法进入");
		if (f.muted.contains(s.userid) || (f.disablealltalk && !runs(f, s.userid))) throw new ApiError(1011, "您已被禁言");
		Store.ForumMsg m = new Store.ForumMsg();
		m.msgtype = (int) c.num("msgtype");
		m.msgtxt = c.str("msgtxt");
		m.filename = c.str("filename");
		m.length = (int) c.num("length", 0);
		m.resid = c.num("resid", 0);
		m.jsonext = c.str("jsonext");
		boolean ok = switch (m.msgtype) {
			case 1 -> m.msgtxt != null && !m.msgtxt.isBlank();
			case 2, 3 -> m.filename != null && c.store.files.containsKey(m.filename);
			case 6 -> c.store.doc(m.resid) != null;
			default -> false;
		};
		if (!ok) throw new ApiError(1001, "参数错误");
		Store.User u = c.store.user(s.userid);
		m.id = Store.next(c.store.forummsgs, x -> x.id);
		m.forumid = f.id;
		m.snduserid = s.userid;
		m.sndnickname = u.nickname;
		m.sndheadfile = u.headfile;
		m.createtime = System.currentTimeMillis();
		c.store.forummsgs.add(m);
		return map("id", m.id);
	}
}
