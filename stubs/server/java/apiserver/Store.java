// Stand-in for the app's API server (which can't be had): its data, in memory, seeded from seed.json.
package apiserver;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Field names are the JSON names the app maps, so items go out as they are stored. The server's calls hold the
 * store's lock, and so do its lookups and whoever reads its lists while the app may call.
 */
public class Store {

	public static class User {
		public long userid;
		public String username, password, usertype, nickname, realname, mobilephone, headfile, gender, email, introduce,
				schoolname, description, qq, wx, wb, positionname, anonydevid, getuiclientid;
		public int credits, positionid;
		public boolean ispub, changepasswd, onlyanony;
		/** MD5 hex of the password (the seed's password is hashed at load); the bindings of third-party sign-in. */
		public String passhash, qqopenid, qqnickname, wxopenid, wxnickname, wxunionid, wbopenid, wbnickname;
		public boolean onlythird;
	}

	/** A code sent by /sms/smscode, for one phone and reason. */
	public static class SmsCode {
		public String code;
		public long expiretime;
	}

	public static class Position {
		public int id;
		public String name;
	}

	/** Which messages a user is told of (all on until changed). */
	public static class Notify {
		public boolean notifycomment = true, notifyflower = true, notifyfavor = true, notifysubs = true;
	}

	public static class Session {
		public String token;
		public long userid, expiretime;
	}

	public static class Catalog {
		public int catid, upid, level;
		public String name, iconfile;
		public boolean hasgrade;
	}

	public static class Tag {
		public int tagid, type;
		public String name;
	}

	public static class Pic {
		public String picfile, brief;
	}

	public static class Doc {
		public int resid, catid, doctype, showstyle, videocnt, srctype, viplevel, chargeflag, readcnt, favorcnt, flowercnt,
				commentcnt, sharecnt;
		public long authoruserid, updatetime;
		public String title, brief, content, iconfile, format, redirect;
		public boolean recom;
		public List<Integer> tagids = new ArrayList<>(), subresids = new ArrayList<>();
		public List<Pic> pictures = new ArrayList<>();
		/** The knowledge catalog of a knowledge document (0: none). */
		public int knowcatid;
	}

	public static class Banner {
		public int banid, linktype, restype, resid;
		public String title, thumbfile, weburl, redirect;
	}

	/** A start page; fromday/today (days from the server's start) set begintime/endtime (ms). */
	public static class Page {
		public long id, begintime, endtime;
		public int fromday, today;
		public String photofile;
	}

	public static class Feature {
		public int modtype, showstyle;
		public String name, iconfile, weburl;
	}

	public static class Version {
		public int appvercode;
		public String appvername, description, appurl, filemd5, upgradetype;
		/** The name of the app file that load() builds for this version, serves at appurl and sums into filemd5. */
		public String appfile;
	}

	/** A credit task; record names what marks it finished for a user (CreditHandlers.finished). */
	public static class CreditTask {
		public String taskname, iconfile, record;
		public int taskcredits;
		public boolean perday;
	}

	/** A job notice from a user, to one user or (touserid 0) to all. */
	public static class Career {
		public long id, owneruserid, touserid, createtime;
		public String msgtext, content;
	}

	public static class Log {
		public long userid, resid, time;
		public int type;
	}

	/** userid follows authoruserid: a subscription to an author, a follow from a home page. */
	public static class Subscribe {
		public long subid, userid, authoruserid, time;
	}

	/** A post of the emotional corner; an anonymous one hides its author from others. */
	public static class EmotionPost {
		public long id, userid, createtime;
		public String content;
		public boolean anonymous;
		public List<String> pictures = new ArrayList<>();
	}

	/** A flower (praise) a user gave a post of the emotional corner. */
	public static class EmotionFlower {
		public long flowerid, postid, userid, createtime;
	}

	/** A comment (comtype 1) or a reply to comment parentcomid (comtype 2) on a post of the emotional corner. */
	public static class EmotionComment {
		public long comid, postid, userid, parentcomid, reply2userid, createtime;
		public int comtype;
		public String content;
	}

	/** A category of reels with its system tags. */
	public static class ReelCat {
		public int catid;
		public String name;
		public List<String> tags = new ArrayList<>();
	}

	/** A picture of a reel with its caption; the cover comes first. */
	public static class ReelStep {
		public String picfilename, content;
		public boolean iscover;
	}

	/** A reel (showfield post): a resource of pictures, its catid a ReelCat; poststatus 1 draft, 2 in audit, 3 refused, 4 published. */
	public static class Reel extends Doc {
		public int poststatus, qualitystatus;
		public String postauditmsg;
		public List<ReelStep> steps = new ArrayList<>();
		public List<String> tags = new ArrayList<>(), grades = new ArrayList<>();
	}

	/** A lecture room; startmin/endmin/deadmin (minutes from the server's start) set its times. */
	public static class Forum {
		public long id, speaker, starttime, endtime, questiondeadtime;
		public int status, bcresid, summaryresid, maxusers, startmin, endmin, deadmin;
		public String huanxinid, name, descrip, picfile, bcpicfile, bcquestionpicfile, summarypicfile, statusmsg, m3u8url, mp4url;
		public boolean hasvideo, disablealltalk;
		public List<Long> managers = new ArrayList<>(), guests = new ArrayList<>(), members = new ArrayList<>(),
				muted = new ArrayList<>(), kicked = new ArrayList<>();
	}

	public static class Question {
		public long id, forumid, ownusrid, createtime;
		public String title, content;
	}

	/** A reply to a question (parentcomid 0) or to another reply; reply2userid is whom it answers. */
	public static class QuestionComment {
		public long comid, questionid, parentcomid, ownuserid, reply2userid, createtime;
		public String content;
	}

	public static class QuestionFlower {
		public long flowerid, questionid, userid, createtime;
	}

	/** A message of a polled room: msgtype 1 text, 2 image, 3 voice, 6 article (resid, jsonext). */
	public static class ForumMsg {
		public long id, forumid, snduserid, resid, createtime;
		public int msgtype, length;
		public String sndnickname, sndheadfile, msgtxt, filename, jsonext;
	}

	/** A comment (comtype 1), a reply to parentcomid (comtype 2), or a praise (isflower) of the resource or of parentcomid. */
	public static class Comment {
		public long comid, resid, userid, parentcomid, createtime;
		public int comtype;
		public boolean isflower;
		public String content;
	}

	/** A favourite of a resource; folderid 0 is the default folder. */
	public static class Favor {
		public long favorid, userid, resid, folderid, createtime;
	}

	/** A search made; its keyword counts toward the hot words. */
	public static class Search {
		public long searchid, userid, time;
		public int wordsrc;
		public String keyword;
	}

	/** A resource bought by a user. */
	public static class Purchase {
		public long userid, resid, time;
	}

	/** Search feedback sent by a user. */
	public static class Feedback {
		public long id, userid, time;
		public String content;
	}

	/** A user's favourites folder; a favourite names it by its folderid. */
	public static class Folder {
		public long id, userid;
		public String name;
	}

	private static final long DAY = 24 * 3600_000L, MINUTE = 60_000L;

	public int tokenhours, catversion, pagesversion;
	/** Life of an issued token in ms (tokenhours of the seed). */
	public long tokenttl;
	public List<User> users = new ArrayList<>();
	public List<Catalog> catalogs = new ArrayList<>();
	public List<Tag> tags = new ArrayList<>();
	public List<Doc> docs = new ArrayList<>();
	public List<Banner> banners = new ArrayList<>();
	public List<Page> startpages = new ArrayList<>();
	public List<Feature> dynfeatures = new ArrayList<>();
	public List<Version> versions = new ArrayList<>();
	public List<CreditTask> credittasks = new ArrayList<>();
	public List<Career> careers = new ArrayList<>();
	/** By userid + "/" + cattype: the time of the newest message when the user cleared that category. */
	public Map<String, Long> msgcleared = new HashMap<>();
	/** Seeded pictures: file name to colour; each becomes a small PNG in files. */
	public Map<String, String> images = new LinkedHashMap<>();

	public Map<String, byte[]> files = new HashMap<>();
	/** Uploaded file names with the filetype they came with. */
	public Map<String, Integer> uploads = new HashMap<>();
	public Map<String, Session> sessions = new HashMap<>();
	/** Nonces handed out by /um/login/authorize, by account name. */
	public Map<String, String> nonces = new HashMap<>();
	/** Life of an SMS code in minutes; codes by phone + "/" + reason; notify settings by user id. */
	public int smsminutes = 10;
	public Map<String, SmsCode> smscodes = new HashMap<>();
	public Map<Long, Notify> notifysettings = new HashMap<>();
	public List<Position> positions = new ArrayList<>();
	public String legaltitle, legalcontent;
	public List<JsonObject> devinfos = new ArrayList<>(), appstats = new ArrayList<>();
	public List<Log> userlogs = new ArrayList<>();
	public List<Subscribe> subscribes = new ArrayList<>();
	public List<EmotionPost> emotionposts = new ArrayList<>();
	public List<EmotionFlower> emotionflowers = new ArrayList<>();
	public List<EmotionComment> emotioncomments = new ArrayList<>();
	public List<ReelCat> reelcats = new ArrayList<>();
	public List<Reel> reels = new ArrayList<>();
	/** Lecture rooms with their Q&A and polled messages (RoomHandlers); the help FAQ's questions. */
	public List<Forum> forums = new ArrayList<>();
	public List<Question> questions = new ArrayList<>();
	public List<QuestionComment> questioncomments = new ArrayList<>();
	public List<QuestionFlower> questionflowers = new ArrayList<>();
	public List<ForumMsg> forummsgs = new ArrayList<>();
	public List<String> kefufaqs = new ArrayList<>();
	public List<Comment> comments = new ArrayList<>();
	public List<Favor> favors = new ArrayList<>();
	public List<Search> searches = new ArrayList<>();
	public List<Purchase> purchases = new ArrayList<>();
	public List<Feedback> feedbacks = new ArrayList<>();
	public List<Folder> favorfolders = new ArrayList<>();

	static Store load(Path seed) throws IOException {
		Store s = ApiServer.GSON.fromJson(Files.readString(seed), Store.class);
		s.tokenttl = s.tokenhours * 3600_000L;
		long now = System.currentTimeMillis();
		for (Page p : s.startpages) {
			p.begintime = now + p.fromday * DAY;
			p.endtime = now + p.today * DAY;
		}
		for (Forum f : s.forums) {
			f.starttime = now + f.startmin * MINUTE;
			f.endtime = now + f.endmin * MINUTE;
			f.questiondeadtime = now + f.deadmin * MINUTE;
		}
		for (int i = 0; i < s.forummsgs.size(); i++) s.forummsgs.get(i).createtime = now - (s.forummsgs.size() - i) * MINUTE;
		s.images.forEach((name, colour) -> s.files.put(name, png(Integer.decode(colour))));
		for (User u : s.users) {
			if (u.password != null) u.passhash = md5(u.password);
			u.password = null;
		}
		for (Version v : s.versions) if (v.appfile != null) s.appfile(v);
		return s;
	}

	static byte[] png(int rgb) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[64 * 64];
		Arrays.fill(pixels, rgb);
		img.setRGB(0, 0, 64, 64, pixels, 0, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** An archive naming the package and the version, as the version's app file. */
	private void appfile(Version v) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
			zip.write(("cn.selrilia.android.reslib " + v.appvername + " (" + v.appvercode + ")\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		files.put(v.appfile, out.toByteArray());
		v.appurl = "/file/" + v.appfile;
		v.filemd5 = md5(out.toByteArray());
	}

	static String md5(byte[] data) {
		try {
			return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(data));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized Session issue(User user) {
		Session s = new Session();
		s.token = UUID.randomUUID().toString().replace("-", "");
		s.userid = user.userid;
		s.expiretime = System.currentTimeMillis() + tokenttl;
		sessions.put(s.token, s);
		return s;
	}

	/** The live session of a token; an expired one is dropped. */
	public synchronized Session session(String token) {
		Session s = token == null ? null : sessions.get(token);
		if (s != null && s.expiretime <= System.currentTimeMillis()) {
			sessions.remove(token);
			return null;
		}
		return s;
	}

	public synchronized User user(long userid) {
		return users.stream().filter(u -> u.userid == userid).findFirst().orElse(null);
	}

	/** A registered user by user name or phone. */
	public synchronized User account(String name) {
		return name == null ? null : users.stream().filter(u -> !u.onlyanony && (name.equals(u.username) || name.equals(u.mobilephone)))
				.findFirst().orElse(null);
	}

	static String md5(String text) {
		return md5(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public synchronized User anonymous(String devid) {
		return users.stream().filter(u -> u.onlyanony && devid.equals(u.anonydevid)).findFirst().orElse(null);
	}

	/** The id after the highest that items hold (1 for none). */
	static <T> long next(List<T> items, java.util.function.ToLongFunction<T> id) {
		return items.stream().mapToLong(id).max().orElse(0) + 1;
	}

	public synchronized long nextUserId() {
		return users.stream().mapToLong(u -> u.userid).max().orElse(10000) + 1;
	}

	/** A document, or a reel: its page's details, comments and favourites are a resource's too. */
	public synchronized Doc doc(long resid) {
		return docs.stream().filter(d -> d.resid == resid).findFirst().orElse(reels.stream().filter(d -> d.resid == resid).findFirst().orElse(null));
	}

	public synchronized Catalog catalog(int catid) {
		return catalogs.stream().filter(c -> c.catid == catid).findFirst().orElse(null);
	}

	/** Names from the top level down to the catalog itself. */
	public synchronized List<String> catnames(int catid) {
		List<String> names = new ArrayList<>();
		for (Catalog c = catalog(catid); c != null; c = catalog(c.upid)) names.add(0, c.name);
		return names;
	}

	/** Whether catid is root or lies below it. */
	public synchronized boolean within(int catid, long root) {
		for (Catalog c = catalog(catid); c != null; c = catalog(c.upid)) if (c.catid == root) return true;
		return false;
	}

	public synchronized boolean subscribed(long userid, long authoruserid) {
		return subscribes.stream().anyMatch(x -> x.userid == userid && x.authoruserid == authoruserid);
	}
}
