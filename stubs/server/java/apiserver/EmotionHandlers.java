// Stand-in for the app's API server (which can't be had): the emotional corner, posts with pictures, flowers and comments.
package apiserver;

import static apiserver.ApiServer.map;
import static apiserver.ResourceHandlers.owner;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Call;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class EmotionHandlers {

	static void register(ApiServer s) {
		s.route("GET", "/emotionzone/post", c -> page(c, p -> true));
		s.route("GET", "/emotionzone/mypost", c -> {
			long me = c.session().userid;
			return page(c, p -> p.userid == me);
		});
		s.route("GET", "/emotionzone/userpost", c -> {
			long userid = c.num("userid");
			return page(c, p -> p.userid == userid && !p.anonymous);
		});
		s.route("GET", "/emotionzone/post/(\\d+)", c -> post(c, c.session().userid, find(c.store, Long.parseLong(c.var(1)))));
		s.route("POST", "/emotionzone/post", EmotionHandlers::add);
		s.route("DELETE", "/emotionzone/post/(\\d+)", EmotionHandlers::delete);
		s.route("POST", "/emotionzone/post/comment", EmotionHandlers::comment);
		s.route("DELETE", "/emotionzone/post/comment/(\\d+)", EmotionHandlers::uncomment);
		s.route("POST", "/emotionzone/post/flower", EmotionHandlers::flower);
		s.route("DELETE", "/emotionzone/post/flower/(\\d+)", EmotionHandlers::unflower);
	}

	/** One page (pagenum from 0, pagesize posts) of the matching posts, newest first, as the token's user sees them. */
	static Object page(Call c, Predicate<Store.EmotionPost> which) throws ApiError {
		long me = c.session().userid;
		List<Store.EmotionPost> posts = c.store.emotionposts.stream().filter(which)
				.sorted(Comparator.comparingLong((Store.EmotionPost p) -> -p.createtime).thenComparingLong(p -> -p.id)).toList();
		List<Map<String, Object>> items = new ArrayList<>();
		for (Store.EmotionPost p : c.page(posts, 5)) items.add(post(c, me, p));
		return map("totalcnt", posts.size(), "items", items);
	}

	static Store.EmotionPost find(Store store, long id) throws ApiError {
		for (Store.EmotionPost p : store.emotionposts) if (p.id == id) return p;
		throw new ApiError(1002, "帖子不存在");
	}

	/** A post with its author (hidden when anonymous), pictures, flowers and comments, and me's own flower. */
	static Map<String, Object> post(Call c, long me, Store.EmotionPost p) {
		List<Map<String, Object>> flowers = new ArrayList<>(), comments = new ArrayList<>();
		long myflowerid = 0;
		for (Store.EmotionFlower f : c.store.emotionflowers) {
			if (f.postid != p.id) continue;
			if (f.userid == me) myflowerid = f.flowerid;
			flowers.add(map("flowerid", f.flowerid, "ownuser", owner(c.store, f.userid), "createtime", f.createtime));
		}
		for (Store.EmotionComment m : c.store.emotioncomments) {
			if (m.postid == p.id) comments.add(map("comid", m.comid, "comtype", m.comtype, "content", m.content, "createtime", m.createtime,
					"ownuser", owner(c.store, m.userid), "reply2ownuser", m.comtype == 2 ? owner(c.store, m.reply2userid) : null));
		}
		return map("id", p.id, "content", p.content, "pictures", p.pictures, "createtime", p.createtime, "anonymous", p.anonymous,
				"ismine", p.userid == me, "ownuser", p.anonymous ? map("userid", 0, "nickname", "匿名用户") : owner(c.store, p.userid),
				"myflowerid", myflowerid, "flowercnt", flowers.size(), "flowers", flowers, "commentcnt", comments.size(), "comments", comments);
	}

	/** A new post of text and pictures (stored file names); one of the two is needed. */
	static Object add(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.EmotionPost p = new Store.EmotionPost();
		p.content = c.str("content") == null ? "" : c.str("content").trim();
		JsonElement pictures = c.params.get("pictiures");
		if (pictures != null && pictures.isJsonArray()) {
			for (JsonElement name : pictures.getAsJsonArray()) {
				if (!c.store.files.containsKey(name.getAsString())) throw new ApiError(1002, "图片不存在");
				p.pictures.add(name.getAsString());
			}
		}
		if (p.content.isEmpty() && p.pictures.isEmpty()) throw new ApiError(1001, "请说点什么或发送点照片");
		p.id = Store.next(c.store.emotionposts, x -> x.id);
		p.userid = s.userid;
		p.anonymous = c.bool("anonymous");
		p.createtime = System.currentTimeMillis();
		c.store.emotionposts.add(p);
		return map("id", p.id);
	}

	/** The author deletes the post, its flowers and comments. */
	static Object delete(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.EmotionPost p = find(c.store, Long.parseLong(c.var(1)));
		if (p.userid != s.userid) throw new ApiError(1003, "只能删除自己的帖子");
		c.store.emotionposts.remove(p);
		c.store.emotionflowers.removeIf(f -> f.postid == p.id);
		c.store.emotioncomments.removeIf(m -> m.postid == p.id);
		return null;
	}

	/** A comment (comtype 1) on a post, or a reply (comtype 2) to comment parentcomid of that post. */
	static Object comment(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.EmotionPost p = find(c.store, c.num("postid"));
		Store.EmotionComment m = new Store.EmotionComment();
		m.comtype = (int) c.num("comtype", 1);
		m.content = c.str("content") == null ? "" : c.str("content").trim();
		if (m.content.isEmpty() || m.comtype != 1 && m.comtype != 2) throw new ApiError(1001, "评论内容不能为空");
		if (m.comtype == 2) {
			long parentcomid = c.num("parentcomid");
			Store.EmotionComment parent = c.store.emotioncomments.stream().filter(x -> x.comid == parentcomid && x.postid == p.id)
					.findFirst().orElseThrow(() -> new ApiError(1002, "评论不存在"));
			m.parentcomid = parent.comid;
			m.reply2userid = parent.userid;
		}
		m.comid = Store.next(c.store.emotioncomments, x -> x.comid);
		m.postid = p.id;
		m.userid = s.userid;
		m.createtime = System.currentTimeMillis();
		c.store.emotioncomments.add(m);
		return map("comid", m.comid);
	}

	/** Only the comment's author deletes it. */
	static Object uncomment(Call c) throws ApiError {
		Store.Session s = c.session();
		long comid = Long.parseLong(c.var(1));
		Store.EmotionComment m = c.store.emotioncomments.stream().filter(x -> x.comid == comid).findFirst()
				.orElseThrow(() -> new ApiError(1002, "评论不存在"));
		if (m.userid != s.userid) throw new ApiError(1003, "只能删除自己的评论");
		c.store.emotioncomments.remove(m);
		return null;
	}

	/** One flower per user and post. */
	static Object flower(Call c) throws ApiError {
		Store.Session s = c.session();
		Store.EmotionPost p = find(c.store, c.num("postid"));
		if (c.store.emotionflowers.stream().anyMatch(f -> f.postid == p.id && f.userid == s.userid)) throw new ApiError(1003, "已经送过花了");
		Store.EmotionFlower f = new Store.EmotionFlower();
		f.flowerid = Store.next(c.store.emotionflowers, x -> x.flowerid);
		f.postid = p.id;
		f.userid = s.userid;
		f.createtime = System.currentTimeMillis();
		c.store.emotionflowers.add(f);
		return map("flowerid", f.flowerid);
	}

	/** The giver takes the flower back. */
	static Object unflower(Call c) throws ApiError {
		Store.Session s = c.session();
		long flowerid = Long.parseLong(c.var(1));
		Store.EmotionFlower f = c.store.emotionflowers.stream().filter(x -> x.flowerid == flowerid).findFirst()
				.orElseThrow(() -> new ApiError(1002, "花不存在"));
		if (f.userid != s.userid) throw new ApiError(1003, "只能收回自己的花");
		c.store.emotionflowers.remove(f);
		return null;
	}
}
