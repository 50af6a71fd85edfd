// Stand-in for the app's backend, for local runs and tests: resource cards, projects, experiences, members, dictionaries.
package stub.server;

import static stub.server.BackendServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class ResourceApi {
	/** Form fields holding dictionary ids, and the dictionary each names. */
	static final Map<String, String> DICT = Map.of("supply", "SUPPLY_DEMAND", "demand", "SUPPLY_DEMAND", "industry", "INDUSTRY", "service",
			"SERVICE", "adept", "ADEPT");

	private ResourceApi() {
	}

	static void register(BackendServer s) {
		Map<String, JsonObject> res = new LinkedHashMap<>(), projects = new LinkedHashMap<>(), exps = new LinkedHashMap<>();
		Map<String, Set<String>> follows = new HashMap<>();

		// ---- catalogues ----
		s.on("GET", "/publishers/askings/types", true, r -> {
			JsonArray a = new JsonArray();
			for (JsonElement e : s.arr("askingTypes")) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				o.addProperty("smallImgUrl", UserApi.label(s, str(o, "name")));
				o.addProperty("bigImgUrl", UserApi.label(s, str(o, "name")));
				a.add(o);
			}
			return a;
		});
		s.on("GET", "/publishers/resources/dictionaries", true, r -> {
			JsonElement t = r.json("type") != null && r.json("type").isJsonArray() ? r.json("type") : null;
			List<String> want = new ArrayList<>();
			if (t != null)
				t.getAsJsonArray().forEach(e -> want.add(e.getAsString()));
			else
				want.add(r.need("type"));
			JsonObject o = new JsonObject(), d = s.catalogue.getAsJsonObject("dictionaries");
			for (String k : want)
				if (d.has(k))
					o.add(k, d.get(k));
			return o.size() == 0 ? null : o;
		});
		s.on("GET", "/publishers/resources/schools", true, r -> {
			String ad = r.need("adcode");
			// 直辖市的"市"与省同码（110000），按省前缀比
			int n = "PROVINCE".equals(r.s("level")) || ad.endsWith("0000") ? 2 : "CITY".equals(r.s("level")) ? 4 : 6;
			List<JsonObject> l = new ArrayList<>();
			for (JsonElement e : s.arr("schools"))
				if (ad.length() >= n && String.valueOf(str(e.getAsJsonObject(), "adcode")).startsWith(ad.substring(0, n)))
					l.add(obj("id", str(e.getAsJsonObject(), "id"), "name", str(e.getAsJsonObject(), "name")));
			return list(l);
		});

		// ---- resource cards (company or group authentication) ----
		s.on("POST", "/publishers/resources", false, r -> {
			JsonObject me = r.me();
			if (str(me, "resourceId") != null && res.containsKey(str(me, "resourceId")))
				throw err("您已提交过认证");
			String type = r.need("type");
			if (!type.equals("COMPANY") && !type.equals("GROUP"))
				throw bad("类型错误");
			// 成员列表含管理员本人（应用按 uid 标出管理员、跳过自己）
			JsonArray members = new JsonArray();
			members.add(obj("id", r.uid, "name", str(me, "nickname"), "username", str(me, "username"), "portrait", str(me, "portrait"), "isSelected", false));
			JsonObject o = obj("id", s.newId(), "uid", r.uid, "type", type, "members", members, "status", "SUCCESS", "addTime", now());
			// 未选的类型是空列表（完善资源页用这些列表建适配器）
			for (String k : new String[] { "supply", "industry", "service", "adept" })
				o.add(k, new JsonArray());
			fill(s, o, r);
			res.put(str(o, "id"), o);
			me.addProperty("resourceId", str(o, "id"));
			me.addProperty("authType", type);
			me.addProperty("authStatus", "SUCCESS");
			me.addProperty("publishResource", "YES");
			return obj("id", str(o, "id"));
		});
		s.on("PUT", "/publishers/resources", false, r -> {
			JsonObject o = mine(s, res, r, r.s("resourceId"));
			fill(s, o, r);
			return o;
		});
		s.on("GET", "/publishers/resources", false, r -> mine(s, res, r, r.s("resourceId")));
		s.on("GET", "/publishers/resources/members/checks", false, r -> {
			JsonObject o = mine(s, res, r, null);
			String uid = s.byName.get(r.need("username"));
			if (uid == null)
				throw err("该用户未注册");
			if (uid.equals(str(o, "uid")) || member(o, uid) != null)
				throw err("该用户已是成员");
			return NO_CONTENT;
		});
		s.on("POST", "/publishers/resources/members", false, r -> {
			JsonObject o = mine(s, res, r, null);
			String uid = s.byName.get(r.need("username"));
			if (uid == null)
				throw err("该用户未注册");
			if (uid.equals(str(o, "uid")) || member(o, uid) != null)
				throw err("该用户已是成员");
			JsonObject u = s.users.get(uid);
			o.getAsJsonArray("members").add(obj("id", uid, "name", r.s("name") == null ? str(u, "nickname") : r.s("name"),
					"username", str(u, "username"), "portrait", str(u, "portrait"), "isSelected", false));
			u.addProperty("resourceId", str(o, "id"));
			return obj("id", uid, "portrait", str(u, "portrait"));
		});
		s.on("DELETE", "/publishers/resources/members", false, r -> {
			JsonObject o = mine(s, res, r, null), m = member(o, r.need("uid"));
			if (m == null)
				return null;
			o.getAsJsonArray("members").remove(m);
			s.users.get(r.s("uid")).remove("resourceId");
			return NO_CONTENT;
		});
		s.on("PUT", "/publishers/resources/transfers", false, r -> {
			JsonObject o = mine(s, res, r, r.s("resourceId")), m = member(o, r.need("transUid"));
			if (!r.uid.equals(str(o, "uid")))
				throw err("只有创建者可以转让");
			if (m == null || r.uid.equals(r.s("transUid")))
				throw err("只能转让给成员");
			JsonObject me = r.me(), to = s.users.get(r.s("transUid"));
			o.addProperty("uid", r.s("transUid"));
			for (String k : new String[] { "authType", "authStatus", "publishResource" }) {
				to.add(k, me.get(k));
				me.remove(k);
			}
			return NO_CONTENT;
		});

		// ---- projects ----
		s.on("POST", "/publishers/resources/projects(/saves)?", false, r -> {
			JsonObject rc = mine(s, res, r, r.s("resourceId"));
			if (r.s("title") == null)
				throw bad("请填写标题");
			JsonObject p = obj("id", s.newId(), "uid", r.uid, "resourceId", str(rc, "id"), "resourceType", "PROJECT", "type", str(rc, "type"),
					"name", str(rc, "name"), "portrait", str(rc, "portrait"), "contactName", str(rc, "contactName"), "addTime", now(),
					"status", r.g(1) == null ? "INPROGRESS" : "EDITING");
			fill(s, p, r);
			projects.put(str(p, "id"), p);
			return obj("id", str(p, "id"));
		});
		s.on("PUT", "/publishers/resources/projects", false, r -> {
			JsonObject p = own(projects, r, r.need("projectId"));
			String st = r.s("status");
			fill(s, p, r);
			p.addProperty("status", st == null ? str(p, "status") : st);
			return NO_CONTENT;
		});
		s.on("POST", "/publishers/resources/projects/publishes", false, r -> {
			own(projects, r, r.need("projectId")).addProperty("status", "INPROGRESS");
			return NO_CONTENT;
		});
		s.on("PUT", "/publishers/resources/projects/status", false, r -> {
			JsonObject p = own(projects, r, r.need("projectId"));
			if (r.s("from") != null && !r.s("from").equals(str(p, "status")))
				throw err("项目状态已改变");
			p.addProperty("status", r.need("to"));
			return NO_CONTENT;
		});
		s.on("GET", "/publishers/resources/projects/info", false, r -> own(projects, r, r.need("projectId")));
		s.on("GET", "/publishers/resources/releated/projects", false, r -> window(r, select(projects, p -> r.uid.equals(str(p, "uid"))
				&& Objects.equals(r.s("resourceId"), str(p, "resourceId"))
				// 不带 status 是已发布的（草稿另以 EDITING 读）
				&& (r.s("status") == null ? !"EDITING".equals(str(p, "status")) : r.s("status").equals(str(p, "status"))))));

		// ---- experiences ----
		s.on("POST", "/publishers/resources/experiences", false, r -> {
			JsonObject rc = mine(s, res, r, r.s("resourceId"));
			if (r.s("title") == null)
				throw bad("请填写标题");
			JsonObject e = obj("id", s.newId(), "uid", r.uid, "resourceId", str(rc, "id"), "resourceType", "EXPERIENCE", "status", "INPROGRESS",
					"addTime", now());
			fill(s, e, r);
			exps.put(str(e, "id"), e);
			return obj("id", str(e, "id"));
		});
		s.on("PUT", "/publishers/resources/experiences", false, r -> {
			fill(s, own(exps, r, r.need("experienceId")), r);
			return NO_CONTENT;
		});
		s.on("DELETE", "/publishers/resources/experiences", false, r -> {
			exps.remove(str(own(exps, r, r.need("experienceId")), "id"));
			return NO_CONTENT;
		});
		s.on("GET", "/publishers/resources/experiences/info", false, r -> own(exps, r, r.need("experienceId")));
		s.on("GET", "/publishers/resources/experiences", false, r -> window(r, select(exps,
				e -> r.uid.equals(str(e, "uid")) && Objects.equals(r.s("resourceId"), str(e, "resourceId")))));

		// ---- executor side: browse, search, follow ----
		s.on("GET", "/executors/resources(/projects)?(/searches)?", true, r -> {
			boolean proj = r.g(1) != null;
			String type = r.s("type"), kw = r.s("keyword");
			JsonElement sup = r.json("supply"), ind = r.json("industry");
			List<JsonObject> l = select(proj ? projects : res, o -> (!proj || "INPROGRESS".equals(str(o, "status")))
					&& (type == null || type.equals(str(o, "type")))
					&& (kw == null || (String.valueOf(str(o, "title")) + str(o, "name") + str(o, "description")).contains(kw))
					&& names(o, "supply", sup) && names(o, "industry", ind)).stream().map(o -> card(o, r.uid, follows)).collect(Collectors.toList());
			Collections.reverse(l);
			JsonArray a = window(r, l);
			if (a != null) {
				int[] w = range(r);
				// 列表末尾是分页项：搜索带 page/size，普通列表带 stop
				a.add(r.g(2) != null ? obj("page", w[1], "size", 2 * w[1] - w[0]) : obj("start", w[0], "stop", w[1]));
			}
			return a;
		});
		s.on("GET", "/executors/resources/info", true, r -> {
			JsonObject o = res.get(r.need("resourceId"));
			return o == null ? null : card(o, r.uid, follows);
		});
		s.on("GET", "/executors/resources/projects/info", true, r -> {
			JsonObject o = projects.get(r.need("projectId"));
			return o == null || !"INPROGRESS".equals(str(o, "status")) && !Objects.equals(r.uid, str(o, "uid")) ? null : card(o, r.uid, follows);
		});
		s.on("GET", "/executors/resources/releated/projects", true, r -> window(r, select(projects,
				p -> "INPROGRESS".equals(str(p, "status")) && Objects.equals(r.s("resourceId"), str(p, "resourceId")))));
		s.on("GET", "/executors/resources/experiences", true, r -> window(r, select(exps, e -> Objects.equals(r.s("resourceId"), str(e, "resourceId")))));
		s.on("GET", "/executors/resources/follows", false, r -> {
			Set<String> f = follows.getOrDefault(r.uid, Set.of());
			List<JsonObject> l = new ArrayList<>();
			for (String id : f)
				if (res.containsKey(id) || projects.containsKey(id))
					l.add(card(res.containsKey(id) ? res.get(id) : projects.get(id), r.uid, follows));
			Collections.reverse(l);
			return window(r, l);
		});
		s.on("POST", "/executors/resources(/projects)?/follows", false, r -> {
			String id = r.g(1) == null ? r.need("resourceId") : r.need("projectId");
			if (!(r.g(1) == null ? res : projects).containsKey(id))
				return null;
			Set<String> f = follows.computeIfAbsent(r.uid, k -> new LinkedHashSet<>());
			if ("false".equals(r.s("follow")) || "NO".equals(r.s("follow")))
				f.remove(id);
			else
				f.add(id);
			return NO_CONTENT;
		});
	}

	/** Merges a form into a card, project or experience; id arrays of dictionaries become [{id,name}]. */
	private static void fill(BackendServer s, JsonObject o, Req r) {
		merge(o, r.p, "id", "uid", "status", "resourceId", "projectId", "experienceId", "schoolId", "type");
		JsonObject d = s.catalogue.getAsJsonObject("dictionaries");
		for (Map.Entry<String, String> k : DICT.entrySet()) {
			if (!o.has(k.getKey()) || !o.get(k.getKey()).isJsonArray())
				continue;
			JsonArray out = new JsonArray();
			for (JsonElement e : o.getAsJsonArray(k.getKey())) {
				if (e.isJsonObject()) {
					out.add(e);
					continue;
				}
				// 社团的"我们擅长"放在 service 里，取自 ADEPT
				for (JsonElement t : d.getAsJsonArray("service".equals(k.getKey()) && "GROUP".equals(str(o, "type")) ? "ADEPT" : k.getValue()))
					if (e.getAsString().equals(str(t.getAsJsonObject(), "id")))
						out.add(t);
			}
			o.add(k.getKey(), out);
		}
		if (r.s("schoolId") != null)
			for (JsonElement e : s.arr("schools"))
				if (r.s("schoolId").equals(str(e.getAsJsonObject(), "id")))
					o.add("school", obj("id", str(e.getAsJsonObject(), "id"), "name", str(e.getAsJsonObject(), "name")));
		// 省、市名由 adcode 得出
		if (r.s("adcode") != null) {
			String[] names = s.region(r.s("adcode"));
			o.addProperty("province", names[0]);
			o.addProperty("city", names[1]);
		}
		if (r.s("description") != null)
			o.addProperty("description", r.s("description").replace("\\n", "\n"));
		if (r.s("content") != null)
			o.addProperty("content", r.s("content").replace("\\n", "\n"));
		JsonArray all = new JsonArray();
		for (String k : new String[] { "contacts", "memberContacts" })
			if (o.has(k) && o.get(k).isJsonArray())
				all.addAll(o.getAsJsonArray(k));
		// 联系方式各有 id（项目详情按 id 找出已公开的）
		for (JsonElement c : all)
			if (c.isJsonObject() && !c.getAsJsonObject().has("id"))
				c.getAsJsonObject().addProperty("id", s.newId());
		o.add("allContacts", all);
	}

	/** The caller's own card (as creator or member); resourceId null = the caller's. */
	private static JsonObject mine(BackendServer s, Map<String, JsonObject> res, Req r, String id) {
		JsonObject o = res.get(id == null ? String.valueOf(str(r.me(), "resourceId")) : id);
		if (o == null || !r.uid.equals(str(o, "uid")) && member(o, r.uid) == null)
			throw err("请先完成资源认证");
		return o;
	}

	private static JsonObject own(Map<String, JsonObject> m, Req r, String id) {
		JsonObject o = m.get(id);
		if (o == null || !r.uid.equals(str(o, "uid")))
			throw new ApiError(404, 3, "不存在");
		return o;
	}

	private static JsonObject member(JsonObject o, String uid) {
		for (JsonElement e : o.getAsJsonArray("members"))
			if (uid.equals(str(e.getAsJsonObject(), "id")))
				return e.getAsJsonObject();
		return null;
	}

	private static List<JsonObject> select(Map<String, JsonObject> m, Predicate<JsonObject> p) {
		return m.values().stream().filter(p).collect(Collectors.toList());
	}

	/** True when no names are asked for, or the object's types include one of them. */
	private static boolean names(JsonObject o, String key, JsonElement want) {
		if (want == null || !want.isJsonArray() || want.getAsJsonArray().size() == 0)
			return true;
		if (!o.has(key) || !o.get(key).isJsonArray())
			return false;
		for (JsonElement t : o.getAsJsonArray(key))
			for (JsonElement w : want.getAsJsonArray())
				if (w.getAsString().equals(str(t.getAsJsonObject(), "name")) || w.getAsString().equals(str(t.getAsJsonObject(), "id")))
					return true;
		return false;
	}

	/** A card or project as listed to others, with the viewer's follow flag. */
	private static JsonObject card(JsonObject o, String uid, Map<String, Set<String>> follows) {
		JsonObject c = o.deepCopy();
		// 资源卡的行在 id 和 resourceId 里都带着自己（关注列表取消关注读 resourceId，打开读 id）
		if (!c.has("resourceType")) {
			c.addProperty("resourceType", "RESOURCE");
			c.addProperty("resourceId", str(o, "id"));
		}
		if (!c.has("title"))
			c.addProperty("title", str(o, "name"));
		c.addProperty("isFollow", follows.getOrDefault(uid, Set.of()).contains(str(o, "id")) ? "YES" : "NO");
		return c;
	}
}
