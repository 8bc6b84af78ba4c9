// Stand-in for the app's API server (which can't be had): each user's messages, computed from what others did to his content.
package apiserver;

import static apiserver.ApiServer.map;
import static apiserver.ResourceHandlers.owner;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;
import apiserver.ApiServer.Raw;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class MessageHandlers {

	static void register(ApiServer s) {
		s.route("GET", "/mymsg/msginfo", MessageHandlers::msginfo);
		s.route("DELETE", "/mymsg/clearmsg", MessageHandlers::clearmsg);
		s.route("GET", "/mymsg/careers/(\\d+)", MessageHandlers::career);
	}

	/** One page (pagenum from 0), newest first, of the user's messages of a category that came after he last cleared it. */
	static Object msginfo(Call c) throws ApiError {
		Store.Session s = c.session();
		List<Map<String, Object>> all = messages(c, s.userid, (int) c.num("cattype"));
		all.sort(Comparator.comparingLong((Map<String, Object> m) -> -(Long) m.get("createtime")));
		return map("msglist", c.page(all, 8));
	}

	/** Empties the category: its messages up to the newest now are no longer listed; later ones are. */
	static Object clearmsg(Call c) throws ApiError {
		Store.Session s = c.session();
		int cattype = (int) c.num("cattype");
		long newest = messages(c, s.userid, cattype).stream().mapToLong(m -> (Long) m.get("createtime")).max().orElse(0);
		c.store.msgcleared.merge(s.userid + "/" + cattype, newest, Math::max);
		return null;
	}

	/** The page of a job notice. */
	static Object career(Call c) throws ApiError {
		long id = Long.parseLong(c.var(1));
		Store.Career k = c.store.careers.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new ApiError(404, 1002, "通知不存在"));
		return Raw.html(k.msgtext, "<p>" + k.content + "</p>");
	}

	/**
	 * cattype 1 comments (on the user's resources, replies to his comments), 2 praise (objtype 1 of a resource or comment, 2 of a post of the emotional corner, 3 of a question in a lecture room), 3 favourites, 4
	 * subscriptions, 5 jobs: what others did to the user's content, and the job notices to him; not yet cleared.
	 */
	static List<Map<String, Object>> messages(Call c, long userid, int cattype) throws ApiError {
		Store store = c.store;
		List<Map<String, Object>> list = new ArrayList<>();
		switch (cattype) {
		case 5 -> {
			for (Store.Career k : store.careers) {
				if (k.touserid != 0 && k.touserid != userid) continue;
				list.add(item(5, 0, k.createtime, "careerinfo", map("msgtext", k.msgtext, "weburl", c.base() + "/mymsg/careers/" + k.id,
						"createtime", k.createtime, "owner", owner(store, k.owneruserid))));
			}
		}
		case 1 -> {
			for (Store.Comment k : store.comments) {
				Store.Doc d = store.doc(k.resid);
				if (k.isflower || d == null || k.userid == userid || !mine(store, d, k.parentcomid, userid)) continue;
				list.add(item(1, 1, k.createtime, "doccominfo", map("resinfo", docinfo(c, d), "pcominfo", map("comid", k.comid, "content", k.content,
						"isdel", false, "createtime", k.createtime, "owner", owner(store, k.userid)))));
			}
		}
		case 2 -> {
			for (Store.Comment k : store.comments) {
				Store.Doc d = store.doc(k.resid);
				if (!k.isflower || d == null || k.userid == userid || !mine(store, d, k.parentcomid, userid)) continue;
				Store.Comment praised = store.comments.stream().filter(x -> x.comid == k.parentcomid).findFirst().orElse(null);
				list.add(item(2, 1, k.createtime, "doccominfo", map("resinfo", docinfo(c, d), "flowerinfo", map("flowerid", k.comid,
						"createtime", k.createtime, "owner", owner(store, k.userid)), "pcominfo", praised == null ? null
						: map("comid", praised.comid, "content", praised.content, "isdel", false, "createtime", praised.createtime))));
			}
			for (Store.EmotionFlower f : store.emotionflowers) {
				Store.EmotionPost p = store.emotionposts.stream().filter(x -> x.id == f.postid).findFirst().orElse(null);
				if (p == null || p.userid != userid || f.userid == userid) continue;
				list.add(item(2, 2, f.createtime, "emotionflowerinfo", map("postinfo", map("postid", p.id, "postcontent", p.content, "postpics", p.pictures),
						"flowerinfo", map("flowerid", f.flowerid, "createtime", f.createtime, "owner", owner(store, f.userid)))));
			}
			for (Store.QuestionFlower f : store.questionflowers) {
				Store.Question q = store.questions.stream().filter(x -> x.id == f.questionid).findFirst().orElse(null);
				Store.Forum r = q == null ? null : store.forums.stream().filter(x -> x.id == q.forumid).findFirst().orElse(null);
				if (r == null || q.ownusrid != userid || f.userid == userid) continue;
				list.add(item(2, 3, f.createtime, "quescominfo", map("forumid", r.id, "forumtitle", r.name, "bcquestionpic", r.bcquestionpicfile,
						"quesid", q.id, "quescontent", q.content, "quescreatetime", q.createtime,
						"flowerinfo", map("flowerid", f.flowerid, "createtime", f.createtime, "owner", owner(store, f.userid)))));
			}
		}
		case 4 -> {
			for (Store.Subscribe x : store.subscribes) {
				if (x.authoruserid != userid || x.userid == userid) continue;
				Store.User fan = store.user(x.userid);
				list.add(item(4, 0, x.time, "subsinfo", map("subsid", x.subid, "msg", fan.nickname + " 订阅了你", "createtime", x.time,
						"owner", owner(store, x.userid), "author", owner(store, userid))));
			}
		}
		case 3 -> {
			for (Store.Favor f : store.favors) {
				Store.Doc d = store.doc(f.resid);
				if (d == null || d.authoruserid != userid || f.userid == userid) continue;
				list.add(item(3, 1, f.createtime, "docfavorinfo", map("resinfo", docinfo(c, d), "favorinfo", map("favorid", f.favorid,
						"createtime", f.createtime, "owner", owner(store, f.userid)))));
			}
		}
		default -> throw new ApiError(1001, "参数错误");
		}
		long cleared = store.msgcleared.getOrDefault(userid + "/" + cattype, 0L);
		list.removeIf(m -> (Long) m.get("createtime") <= cleared);
		return list;
	}

	/** Whether a comment or praise is on the user's resource (parentcomid 0) or on his comment. */
	static boolean mine(Store store, Store.Doc d, long parentcomid, long userid) {
		if (parentcomid == 0) return d.authoruserid == userid;
		return store.comments.stream().anyMatch(x -> x.comid == parentcomid && x.userid == userid);
	}

	static Map<String, Object> item(int cattype, int objtype, long createtime, String key, Object info) {
		return map("cattype", cattype, "objtype", objtype, "createtime", createtime, key, info);
	}

	static Map<String, Object> docinfo(Call c, Store.Doc d) {
		return map("doctype", d.doctype, "resid", d.resid, "restitle", d.title, "resiconfile", d.iconfile,
				"url", c.base() + (d instanceof Store.Reel ? "/showfield/pages/" : "/pskb/pages/") + d.resid);
	}
}
