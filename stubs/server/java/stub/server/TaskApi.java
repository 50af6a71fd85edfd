// Stand-in for the app's backend, for local runs and tests: every task type, publisher and executor side.
package stub.server;

import static stub.server.BackendServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.*;
import java.util.stream.Collectors;

final class TaskApi {
	static final String K = "(inquiries|comprehensions|offlineboosts|onlineboosts|ecommerces|errands|askings|others)";
	static final Map<String, String> TYPE = new LinkedHashMap<>();
	static {
		String[] k = { "inquiries", "INQUIRY", "comprehensions", "COMPREHENSION", "offlineboosts", "OFFLINEBOOST", "onlineboosts",
				"ONLINEBOOST", "ecommerces", "ECOMMERCE", "errands", "ERRAND", "askings", "ASKING", "others", "OTHER" };
		for (int i = 0; i < k.length; i += 2)
			TYPE.put(k[i], k[i + 1]);
	}
	/** Kinds paid per sample (award × sampleNum); the rest are paid once (award). */
	static final Set<String> PER_SAMPLE = Set.of("inquiries", "comprehensions", "offlineboosts", "onlineboosts", "ecommerces");
	/** Kinds that start as EDITING before payment (the rest as NOTPAID), as PayTaskActivity expects. */
	static final Set<String> EDITING_FIRST = Set.of("inquiries", "onlineboosts", "ecommerces", "errands", "others");

	private TaskApi() {
	}

	static void register(BackendServer s) {
		Map<String, Deque<JsonObject>> pops = new HashMap<>();
		List<JsonObject> tops = new ArrayList<>();
		Map<String, List<String>> searches = new HashMap<>();

		// ---- publisher: create ----
		s.on("POST", "/publishers/inquiries/titles", false, r -> create(s, r, "inquiries"));
		s.on("POST", "/publishers/(comprehensions|offlineboosts|onlineboosts|ecommerces|errands|askings|others)", false,
				r -> create(s, r, r.g(1)));
		s.on("PUT", "/publishers/inquiries/([^/]+)", false, r -> update(s, r, own(s, r, "inquiries", r.g(1))));
		s.on("PUT", "/publishers/askings/([^/]+)", false, r -> update(s, r, own(s, r, "askings", r.g(1))));
		s.on("PUT", "/publishers/(onlineboosts|ecommerces)/([^/]+)/updates", false, r -> update(s, r, own(s, r, r.g(1), r.g(2))));
		s.on("POST", "/publishers/inquiries/([^/]+)/all/questions(/redirect)?", false, r -> {
			Task t = own(s, r, "inquiries", r.g(1));
			JsonElement q = r.json("questions");
			if (q == null || !q.isJsonArray() || q.getAsJsonArray().size() == 0)
				throw bad("请添加问题");
			for (JsonElement e : q.getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				if (str(o, "id") == null)
					o.addProperty("id", "q" + s.newId().substring(0, 11));
				// matrix rows and columns get ids too: the executor's answers name them
				if (o.has("matrices") && o.get("matrices").isJsonObject())
					for (String part : new String[] { "questions", "options" })
						if (o.getAsJsonObject("matrices").get(part) instanceof JsonArray)
							for (JsonElement m : o.getAsJsonObject("matrices").getAsJsonArray(part))
								if (str(m.getAsJsonObject(), "id") == null)
									m.getAsJsonObject().addProperty("id", "m" + s.newId().substring(0, 11));
			}
			t.questions = q.getAsJsonArray();
			t.f.addProperty("questionNum", t.questions.size());
			return NO_CONTENT;
		});
		s.on("GET", "/publishers/inquiries/([^/]+)/all/questions", false, r -> {
			Task t = own(s, r, "inquiries", r.g(1));
			return t.questions.size() == 0 ? null : t.questions;
		});
		s.on("GET", "/publishers/inquiries/([^/]+)/questions", false, r -> {
			Task t = own(s, r, "inquiries", r.g(1));
			return t.questions.size() == 0 ? null : questions(t, null, true);
		});

		// ---- publisher: pay ----
		s.on("POST", "/accounts/payments", false, r -> pay(s, r, find(s, r.need("taskId"), null)));
		s.on("POST", "/publishers/(inquiries|onlineboosts|ecommerces|comprehensions|offlineboosts)/([^/]+)", false,
				r -> pay(s, r, find(s, r.g(2), r.g(1))));
		s.on("POST", "/publishers/errands/payments", false, r -> pay(s, r, find(s, r.need("errandId"), "errands")));
		s.on("POST", "/publishers/others/payments", false, r -> pay(s, r, find(s, r.need("otherId"), "others")));
		s.on("POST", "/publishers/askings/([^/]+)/payments", false, r -> pay(s, r, find(s, r.g(1), "askings")));

		// ---- publisher: lists, details, cancel, delete ----
		s.on("GET", "/publishers/(inquiries|comprehensions|offlineboosts|onlineboosts|ecommerces|errands|askings|others|all)", false,
				r -> window(r, s.tasks.values().stream()
						.filter(t -> r.uid.equals(t.pub) && ("all".equals(r.g(1)) || t.kind.equals(r.g(1)))
								&& (r.s("status") == null || r.s("status").equals(t.st)))
						.sorted(NEWEST).map(t -> pview(s, t)).collect(Collectors.toList())));
		s.on("PUT", "/publishers/" + K + "/([^/]+)/cancels", false, r -> {
			Task t = own(s, r, r.g(1), r.g(2));
			if (!"INPROGRESS".equals(t.st))
				throw err("当前状态不能取消");
			boolean busy = "errands".equals(t.kind) || "others".equals(t.kind) ? t.executor != null
					: t.parts.values().stream().anyMatch(p -> "INPROGRESS".equals(str(p, "st")));
			if (busy)
				throw err("已有人参与，不能取消");
			long done = t.parts.values().stream().filter(p -> "FINISHED".equals(str(p, "st"))).count();
			long refund = PER_SAMPLE.contains(t.kind) ? num(t.f, "award") * (num(t.f, "sampleNum") - done) : done > 0 ? 0 : num(t.f, "award");
			if (refund > 0)
				s.money(t.pub, "REFUND", refund, "任务退款：" + str(t.f, "title"), t.id);
			t.st = "askings".equals(t.kind) ? "CANCELED" : "CLOSED";
			t.f.addProperty("finishTime", now());
			return NO_CONTENT;
		});
		s.on("DELETE", "/publishers/" + K + "/([^/]+)", false, r -> {
			Task t = own(s, r, r.g(1), r.g(2));
			if ("INPROGRESS".equals(t.st))
				throw err("进行中的任务不能删除");
			s.tasks.remove(t.id);
			return NO_CONTENT;
		});
		s.on("DELETE", "/executors/askings/([^/]+)", false, r -> {
			Task t = find(s, r.g(1), "askings");
			JsonObject p = t.parts.get(r.uid);
			if (p == null && !t.viewers.remove(r.uid))
				return null;
			if (p != null)
				p.addProperty("hidden", true);
			return NO_CONTENT;
		});

		// ---- executor: lists and details ----
		s.on("GET", "/executors/(all|" + K.substring(1, K.length() - 1) + ")", true, r -> {
			String kind = r.g(1), status = r.s("status"), type = r.s("type");
			List<Task> l = s.tasks.values().stream()
					.filter(t -> ("all".equals(kind) || t.kind.equals(kind)) && status(t, r.uid) != null
							&& (status == null || status.equals(status(t, r.uid)))
							&& (type == null || type.equals(str(t.f, "typeId")) || type.equals(str(t.f, "inquiryType")))
							&& !(t.parts.containsKey(r.uid) && t.parts.get(r.uid).has("hidden")))
					.sorted(NEWEST).collect(Collectors.toList());
			if ("NO".equals(r.s("order")))
				l.sort((a, b) -> Long.compare(num(b.f, "award"), num(a.f, "award")));
			return window(r, l.stream().map(t -> view(s, t, r.uid)).collect(Collectors.toList()));
		});
		s.on("GET", "/tasks/picks", true, r -> list(s.tasks.values().stream().filter(t -> "OPENED".equals(status(t, r.uid)))
				.sorted(NEWEST).limit(10).map(t -> view(s, t, r.uid)).collect(Collectors.toList())));
		s.on("GET", "/executors/askings/views", false, r -> window(r, s.tasks.values().stream().filter(t -> t.viewers.contains(r.uid))
				.sorted(NEWEST).map(t -> view(s, t, r.uid)).collect(Collectors.toList())));
		s.on("GET", "/executors/askings/follows", false, r -> window(r, s.tasks.values().stream().filter(t -> t.followers.contains(r.uid))
				.sorted(NEWEST).map(t -> view(s, t, r.uid)).collect(Collectors.toList())));
		s.on("GET", "/executors/askings/histories", true, r -> {
			Map<String, Long> hot = searches.values().stream().flatMap(List::stream)
					.collect(Collectors.groupingBy(x -> x, Collectors.counting()));
			JsonArray h = new JsonArray(), t = new JsonArray();
			searches.getOrDefault(r.uid, List.of()).stream().distinct().limit(10).forEach(h::add);
			hot.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(10).forEach(e -> t.add(e.getKey()));
			return obj("history", h, "hot", t);
		});
		s.on("GET", "/executors/askings/searches", true, r -> {
			String kw = r.need("keyword"), status = r.s("status");
			searches.computeIfAbsent(r.uid, k -> new ArrayList<>()).add(0, kw);
			JsonArray a = window(r, s.tasks.values().stream()
					.filter(t -> "askings".equals(t.kind) && status(t, r.uid) != null && (status == null || status.equals(status(t, r.uid)))
							&& (String.valueOf(str(t.f, "title")).contains(kw) || String.valueOf(str(t.f, "description")).contains(kw)))
					.sorted(NEWEST).map(t -> view(s, t, r.uid)).collect(Collectors.toList()));
			if (a != null && ("OPENED".equals(status) || "CLOSED".equals(status))) {
				int[] w = range(r);
				a.add(obj("page", w[1], "size", 2 * w[1] - w[0]));
			}
			return a;
		});

		// ---- inquiries (executor) ----
		s.on("GET", "/executors/inquiries/([^/]+)/questions", true, r -> {
			Task t = find(s, r.g(1), "inquiries");
			return status(t, r.uid) == null || t.questions.size() == 0 ? null : questions(t, t.parts.get(r.uid), false);
		});
		s.on("POST", "/executors/inquiries/([^/]+)/questions/([^/]+)", false, r -> {
			Task t = find(s, r.g(1), "inquiries");
			JsonObject p = join(s, t, r.uid);
			if ("FINISHED".equals(str(p, "st")))
				throw err("您已完成该问卷");
			JsonObject a = new JsonObject();
			merge(a, r.p);
			p.getAsJsonObject("answers").add(r.g(2), a);
			return NO_CONTENT;
		});
		s.on("POST", "/executors/inquiries/([^/]+)", false, r -> {
			Task t = find(s, r.g(1), "inquiries");
			JsonObject p = t.parts.get(r.uid);
			if (p == null || p.getAsJsonObject("answers").size() == 0)
				throw err("请先回答问题");
			if ("FINISHED".equals(str(p, "st")))
				throw err("您已完成该问卷");
			finish(s, t, r.uid, "completeNum");
			return view(s, t, r.uid);
		});

		// ---- novice label test, talent tests (the catalogue's questions) ----
		Map<String, Set<String>> labelAnswers = new HashMap<>();
		s.on("GET", "/executors/extentions/register/questions", false, r -> {
			JsonArray a = s.arr("labelQuestions").deepCopy();
			for (JsonElement e : a)
				e.getAsJsonObject().addProperty("answered", labelAnswers.getOrDefault(r.uid, Set.of()).contains(str(e.getAsJsonObject(), "id")));
			return a;
		});
		s.on("POST", "/executors/extentions/step/questions/([^/]+)", false, r -> {
			labelAnswers.computeIfAbsent(r.uid, k -> new HashSet<>()).add(r.g(1));
			return NO_CONTENT;
		});
		s.on("POST", "/executors/extentions/commit/questions/?", false, r -> {
			JsonObject u = r.me();
			long award = 0;
			if ("PRE_NORMAL".equals(str(u, "status"))) {
				award = s.catalogue.get("noviceAward").getAsLong();
				s.money(r.uid, "INCOME", award, "新手任务奖励", null);
				u.addProperty("status", "NORMAL");
			}
			return obj("award", award);
		});
		Map<String, Map<String, Integer>> testAnswers = new HashMap<>();
		Set<String> tested = new HashSet<>();
		s.on("GET", "/executors/tests/extentions/questions", false, r -> tested.contains(r.uid) ? null : s.arr("talentTests"));
		s.on("GET", "/executors/tests/questions", false, r -> {
			JsonArray a = new JsonArray();
			Map<String, Integer> mine = testAnswers.getOrDefault(r.uid, Map.of());
			for (JsonElement e : s.arr("testQuestions")) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				o.remove("answer");
				o.addProperty("answered", mine.containsKey(str(o, "id")));
				a.add(o);
			}
			return a;
		});
		s.on("POST", "/executors/tests/questions/([^/]+)", false, r -> {
			testAnswers.computeIfAbsent(r.uid, k -> new HashMap<>()).put(r.g(1), r.i("answer", r.i("index", r.i("option", -1))));
			return NO_CONTENT;
		});
		s.on("POST", "/executors/tests/questions", false, r -> {
			Map<String, Integer> mine = testAnswers.remove(r.uid);
			if (!tested.add(r.uid))
				throw err("您已完成测试");
			int right = 0;
			for (JsonElement e : s.arr("testQuestions"))
				if (mine != null && Objects.equals(mine.get(str(e.getAsJsonObject(), "id")), (int) num(e.getAsJsonObject(), "answer")))
					right++;
			long award = right * s.catalogue.get("testAwardPerQuestion").getAsLong();
			if (award > 0)
				s.money(r.uid, "INCOME", award, "达人测试奖励", null);
			String title = s.arr("talentTitles").get(right).getAsString();
			r.me().addProperty("title", title);
			return obj("title", title, "award", award, "correctQuesNum", right);
		});

		// ---- comprehensions (executor) ----
		s.on("POST", "/executors/comprehensions/([^/]+)", false, r -> {
			Task t = find(s, r.g(1), "comprehensions");
			JsonObject p = join(s, t, r.uid);
			if ("FINISHED".equals(str(p, "st")))
				throw err("您已回答过");
			boolean ok = String.valueOf(str(t.f, "answer")).trim().equalsIgnoreCase(String.valueOf(r.s("answer")).trim());
			p.addProperty("answerStatus", ok ? "CORRECT" : "WRONG");
			if (ok)
				finish(s, t, r.uid, "completeNum");
			else
				p.addProperty("st", "FINISHED");
			return obj("award", ok ? num(t.f, "award") : 0, "correct", ok);
		});

		// ---- offline boosts: enrol gives a code; the publisher confirms codes ----
		s.on("POST", "/executors/offlineboosts/([^/]+)", false, r -> {
			Task t = find(s, r.g(1), "offlineboosts");
			JsonObject p = join(s, t, r.uid);
			if (r.s("contact") != null)
				p.addProperty("contact", r.s("contact"));
			return obj("code", str(p, "code"));
		});
		s.on("GET", "/publishers/offlineboosts/([^/]+)/users", false, r -> {
			Task t = own(s, r, "offlineboosts", r.g(1));
			String c = r.s("contact"), code = r.s("code");
			return window(r, t.parts.values().stream()
					.filter(p -> (c == null && code == null) || String.valueOf(str(p, "contact")).contains(String.valueOf(c))
							|| String.valueOf(code).equals(str(p, "code")))
					.map(p -> obj("uid", str(p, "uid"), "contact", str(p, "contact"), "code", str(p, "code"),
							"status", "FINISHED".equals(str(p, "st")) ? "FINISHED" : "INPROGRESS"))
					.collect(Collectors.toList()));
		});
		s.on("POST", "/publishers/(offlineboosts|onlineboosts|ecommerces)/([^/]+)/codes", false, r -> {
			Task t = own(s, r, r.g(1), r.g(2));
			JsonElement codes = r.json("codes");
			if (codes == null && r.s("code") != null)
				(codes = new JsonArray()).getAsJsonArray().add(r.s("code"));
			int n = 0;
			for (JsonElement c : codes == null ? new JsonArray() : codes.getAsJsonArray())
				for (JsonObject p : new ArrayList<>(t.parts.values()))
					if (c.getAsString().equals(str(p, "code")) && !"FINISHED".equals(str(p, "st"))) {
						if (!"offlineboosts".equals(t.kind))
							for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("steps").entrySet())
								e.getValue().getAsJsonObject().addProperty("status", "OK");
						finish(s, t, str(p, "uid"), "offlineboosts".equals(t.kind) ? "confirmNum" : "completeNum");
						n++;
					}
			if (n == 0)
				throw err("任务码不正确");
			return "offlineboosts".equals(t.kind) || r.s("uids") != null ? NO_CONTENT : obj("successNum", n);
		});

		// ---- online boosts and e-commerce: accept, submit steps, publisher reviews ----
		s.on("POST", "/executors/(onlineboosts|ecommerces)/([^/]+)", false, r -> {
			Task t = find(s, r.g(2), r.g(1));
			JsonObject p = join(s, t, r.uid);
			return obj("code", str(p, "code"));
		});
		s.on("GET", "/(executors|publishers)/(onlineboosts|ecommerces)/([^/]+)/procedures", true, r -> {
			Task t = find(s, r.g(3), r.g(2));
			boolean pub = "publishers".equals(r.g(1));
			if (pub && !Objects.equals(r.uid, t.pub))
				return null;
			JsonObject p = pub ? null : t.parts.get(r.uid);
			JsonArray a = new JsonArray();
			for (JsonElement e : t.questions) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				if (!pub)
					o.add("status", p == null ? obj("status", "PENDING") : p.getAsJsonObject("steps").get(str(o, "id")));
				a.add(o);
			}
			return a.size() == 0 ? null : a;
		});
		s.on("POST", "/executors/(onlineboosts|ecommerces)/([^/]+)/procedures/([^/]+)", false, r -> {
			Task t = find(s, r.g(2), r.g(1));
			JsonObject p = t.parts.get(r.uid);
			JsonObject step = p == null ? null : p.getAsJsonObject("steps").getAsJsonObject(r.g(3));
			if (step == null)
				return null;
			if ("OK".equals(str(step, "status")) || !"INPROGRESS".equals(str(p, "st")))
				throw err("该步骤已完成");
			step.addProperty("status", "COMMITTED");
			step.addProperty("commitText", r.s("commitText"));
			JsonElement pics = r.json("commitPic");
			step.add("commitPic", pics == null ? new JsonArray() : pics);
			step.remove("reason");
			return NO_CONTENT;
		});
		s.on("POST", "/publishers/(onlineboosts|ecommerces)/([^/]+)/procedures/([^/]+)", false, r -> {
			String pid = r.g(3), uid = r.need("uid");
			Task t = own(s, r, r.g(1), r.g(2));
			if (!t.parts.containsKey(uid) || !t.parts.get(uid).getAsJsonObject("steps").has(pid))
				return null;
			JsonObject step = t.parts.get(uid).getAsJsonObject("steps").getAsJsonObject(pid);
			if (!"COMMITTED".equals(str(step, "status")))
				throw err("该步骤未提交或已审核");
			boolean pass = "PASSED".equals(r.s("status"));
			step.addProperty("status", pass ? "OK" : "REJECTED");
			if (!pass)
				step.addProperty("reason", r.s("reason"));
			if (pass && t.parts.get(uid).getAsJsonObject("steps").entrySet().stream()
					.allMatch(e -> "OK".equals(str(e.getValue().getAsJsonObject(), "status"))))
				finish(s, t, uid, "completeNum");
			return NO_CONTENT;
		});
		s.on("GET", "/publishers/(onlineboosts|ecommerces)/([^/]+)/quantities", false, r -> {
			Task t = own(s, r, r.g(1), r.g(2));
			JsonObject q = obj("PENDING", 0, "COMMITTED", 0, "PASSED", 0, "REJECTED", 0);
			t.parts.values().forEach(p -> inc(q, boostState(p), 1));
			return q;
		});
		s.on("GET", "/publishers/(onlineboosts|ecommerces)/([^/]+)/users", false, r -> {
			Task t = own(s, r, r.g(1), r.g(2));
			String st = r.s("status"), code = r.s("code");
			return window(r, t.parts.values().stream()
					.filter(p -> (st == null || st.equals(boostState(p))) && (code == null || code.equals(str(p, "code"))))
					.map(p -> {
						JsonArray steps = new JsonArray();
						p.getAsJsonObject("steps").entrySet().forEach(e -> {
							JsonObject o = e.getValue().getAsJsonObject().deepCopy();
							o.addProperty("pid", e.getKey());
							steps.add(o);
						});
						return obj("uid", str(p, "uid"), "nickname", str(s.users.get(str(p, "uid")), "nickname"), "code", str(p, "code"),
								"executorStatus", boostState(p), "status", steps);
					}).collect(Collectors.toList()));
		});
		s.on("POST", "/publishers/(onlineboosts|ecommerces)/([^/]+)/increments", false, r -> {
			Task t = own(s, r, r.g(1), r.g(2));
			int n = r.i("incrNum", 0);
			if (n < 0)
				throw bad("数量错误");
			if (n > 0) {
				s.money(r.uid, "PAYMENT", -n * num(t.f, "award"), "追加任务：" + str(t.f, "title"), t.id);
				inc(t.f, "sampleNum", n);
			}
			if (r.s("stopTime") != null)
				t.f.addProperty("stopTime", r.l("stopTime", 0));
			return NO_CONTENT;
		});
		s.on("GET", "/publishers/onlineboosts/payments/tops", false, r -> {
			Map<String, JsonObject> groups = new LinkedHashMap<>();
			for (JsonObject b : tops) {
				if (num(b, "date") / 86400000L < now() / 86400000L - 1)
					continue;
				JsonObject g = groups.computeIfAbsent(num(b, "date") / 86400000L + str(b, "timePeriod"),
						k -> obj("date", num(b, "date"), "timePeriod", str(b, "timePeriod"), "positions", new JsonArray()));
				g.getAsJsonArray("positions").add(obj("position", str(b, "position"), "mid", str(b, "mid"), "isPay", true));
			}
			return list(new ArrayList<>(groups.values()));
		});
		s.on("POST", "/publishers/onlineboosts/payments/tops", false, r -> {
			Task t = own(s, r, "onlineboosts", r.need("boostId"));
			JsonElement periods = r.json("timePeriod");
			if (periods == null || !periods.isJsonArray() || periods.getAsJsonArray().size() == 0)
				throw bad("请选择置顶时段");
			long price = 0;
			for (JsonElement e : periods.getAsJsonArray()) {
				JsonObject p = e.getAsJsonObject();
				for (JsonObject b : tops)
					if (num(b, "date") / 86400000L == num(p, "date") / 86400000L && Objects.equals(str(b, "timePeriod"), str(p, "timePeriod"))
							&& Objects.equals(str(b, "position"), str(p, "position")))
						throw err("该置顶位置已被占用");
				int n = Integer.parseInt(String.valueOf(str(p, "position")).substring(1));
				price += n <= 3 ? 2000 : n <= 6 ? 1000 : 800;
			}
			s.money(r.uid, "PAYMENT", -price, "任务置顶：" + str(t.f, "title"), t.id);
			for (JsonElement e : periods.getAsJsonArray()) {
				JsonObject b = e.getAsJsonObject().deepCopy();
				b.addProperty("mid", t.id);
				tops.add(b);
			}
			inc(t.f, "topFee", price);
			return NO_CONTENT;
		});

		// ---- errands and others: enrol, select, confirm, quit ----
		for (String kind : new String[] { "errands", "others" }) {
			String idKey = "errands".equals(kind) ? "errandId" : "otherId";
			s.on("POST", "/executors/" + kind + "/enrolls", false, r -> {
				Task t = find(s, r.need(idKey), kind);
				if (t.parts.containsKey(r.uid))
					throw err("您已报名");
				JsonObject p = join(s, t, r.uid);
				p.addProperty("description", r.s("description") == null ? null : r.s("description").replace("\\n", "\n"));
				return NO_CONTENT;
			});
			s.on("PUT", "/executors/" + kind + "/quits", false, r -> {
				Task t = find(s, r.need(idKey), kind);
				if (!"INPROGRESS".equals(t.st) || t.parts.remove(r.uid) == null)
					throw err("您未参与该任务");
				inc(t.f, "enrollNum", -1);
				if (r.uid.equals(t.executor))
					t.executor = null;
				return NO_CONTENT;
			});
			s.on("GET", "/publishers/" + kind + "/users", false, r -> {
				Task t = own(s, r, kind, r.need(idKey));
				return window(r, t.parts.values().stream().map(p -> {
					JsonObject u = s.users.get(str(p, "uid"));
					return obj("eid", str(p, "id"), "uid", str(p, "uid"), "username", str(u, "username"), "nickname", str(u, "nickname"),
							"portrait", str(u, "portrait"), "description", str(p, "description"), "addTime", num(p, "addTime"));
				}).collect(Collectors.toList()));
			});
			s.on("POST", "/publishers/" + kind + "/selected/users", false, r -> {
				Task t = own(s, r, kind, r.need(idKey));
				String uid = r.need("uid");
				if (!"INPROGRESS".equals(t.st) || t.executor != null)
					throw err("已选择执行人");
				if (!t.parts.containsKey(uid))
					throw err("该用户未报名");
				t.executor = uid;
				t.f.addProperty("acceptTime", now());
				pops.computeIfAbsent(uid, k -> new ArrayDeque<>()).add(obj("type", t.type, "id", t.id, "title", str(t.f, "title")));
				UserApi.notice(s, uid, t.type, t.id, str(t.f, "title"));
				return NO_CONTENT;
			});
			s.on("POST", "/publishers/" + kind + "/confirms", false, r -> {
				Task t = own(s, r, kind, r.need(idKey));
				if (t.executor == null || !"INPROGRESS".equals(t.st))
					throw err("任务尚未被接单");
				finish(s, t, t.executor, "completeNum");
				t.st = "FINISHED";
				t.f.addProperty("finishTime", now());
				return NO_CONTENT;
			});
		}
		s.on("GET", "/executors/errands/needs/pop", false, r -> {
			Deque<JsonObject> q = pops.get(r.uid);
			return q == null ? null : q.poll();
		});

		// ---- askings ----
		s.on("POST", "/publishers/askings/([^/]+)/additions", false, r -> {
			Task t = own(s, r, "askings", r.g(1));
			JsonObject a = obj("description", r.s("description"), "pics", r.json("pics"), "addTime", now(), "status", "OK");
			t.f.getAsJsonArray("additions").add(a);
			return NO_CONTENT;
		});
		s.on("POST", "/executors/askings/([^/]+)/(saves|publishes|additions)", false, r -> {
			Task t = find(s, r.g(1), "askings");
			JsonObject p = t.parts.get(r.uid);
			String op = r.g(2);
			if ("additions".equals(op)) {
				if (p == null || !"INPROGRESS".equals(str(p, "st")))
					throw err("请先回答");
				p.getAsJsonArray("additions").add(obj("answer", r.s("answer"), "pics", r.json("commitPic"), "addTime", now(),
						"status", "OK", "description", r.s("answer")));
				return NO_CONTENT;
			}
			if (p != null && !"EDITING".equals(str(p, "st")))
				throw err("您已回答过该问题");
			if (p == null)
				p = join(s, t, r.uid);
			p.addProperty("answer", r.s("answer") == null ? "" : r.s("answer").replace("\\n", "\n"));
			p.add("commitPic", r.json("commitPic") == null ? new JsonArray() : r.json("commitPic"));
			p.add("commitAudio", r.json("commitAudio") == null ? new JsonArray() : r.json("commitAudio"));
			p.addProperty("addTime", now());
			if ("saves".equals(op))
				p.addProperty("st", "EDITING");
			else {
				p.addProperty("st", "INPROGRESS");
				p.addProperty("status", "COMMITTED");
				inc(t.f, "answerNum", 1);
			}
			return NO_CONTENT;
		});
		s.on("GET", "/executors/askings/([^/]+)/my/answers", false, r -> {
			JsonObject p = find(s, r.g(1), "askings").parts.get(r.uid);
			return p == null ? null : answer(s, p);
		});
		s.on("GET", "/(executors|publishers)/askings/([^/]+)/answers", true, r -> {
			Task t = find(s, r.g(2), "askings");
			String st = r.s("status");
			return window(r, t.parts.values().stream().filter(p -> !"EDITING".equals(str(p, "st")) && (st == null || st.equals(str(p, "status"))))
					.map(p -> answer(s, p)).collect(Collectors.toList()));
		});
		s.on("POST", "/executors/askings/([^/]+)/views", false, r -> {
			Task t = find(s, r.g(1), "askings");
			if (t.viewers.contains(r.uid))
				throw err("您已付费查看");
			s.money(r.uid, "PAYMENT", -s.catalogue.get("askingViewPrice").getAsLong(), "查看问答：" + str(t.f, "title"), t.id);
			t.viewers.add(r.uid);
			inc(t.f, "viewNum", 1);
			return NO_CONTENT;
		});
		s.on("POST", "/executors/askings/([^/]+)/points", false, r -> {
			int n = r.i("pointNum", 0);
			String to = r.need("uid");
			if (n < 1 || n > 1000 || !s.users.containsKey(to))
				throw bad("打赏数量错误");
			s.points(r.uid, -n);
			s.points(to, n);
			String asking = r.s("askingId");
			Task t = asking == null ? null : s.tasks.get(asking);
			JsonObject p = t == null ? null : t.parts.get(to);
			if (p != null)
				for (JsonElement e : p.getAsJsonArray("askingExtras"))
					if (r.g(1).equals(str(e.getAsJsonObject(), "id")))
						inc(e.getAsJsonObject(), "awardPoint", n);
			return NO_CONTENT;
		});
		s.on("POST", "/executors/askings/([^/]+)/extras/([^/]+)/reminds", false, r -> {
			Task t = find(s, r.g(1), "askings");
			String to = r.s("uid") != null ? r.s("uid") : t.pub;
			for (JsonObject p : t.parts.values())
				for (JsonElement e : p.getAsJsonArray("askingExtras"))
					if (r.g(2).equals(str(e.getAsJsonObject(), "id")))
						e.getAsJsonObject().addProperty("isRemind", "YES");
			if (s.users.containsKey(to))
				UserApi.message(s, r.uid, to, "请查看问答「" + str(t.f, "title") + "」的追问");
			return NO_CONTENT;
		});
		s.on("POST", "/publishers/askings/([^/]+)/extras", false, r -> {
			Task t = find(s, r.g(1), "askings");
			String to = r.s("toUid") != null ? r.s("toUid") : r.s("uid");
			JsonObject p = t.parts.get(r.uid.equals(t.pub) ? to : r.uid);
			if (p == null)
				return null;
			JsonObject me = r.me();
			boolean anon = r.uid.equals(t.pub) && "YES".equals(str(t.f, "isAnonymity"));
			p.getAsJsonArray("askingExtras").add(obj("id", s.newId(), "nickname", anon ? "匿名用户" : str(me, "nickname"),
					"portrait", anon ? "" : str(me, "portrait"), "addTime", now(), "isAnonymity", anon ? "YES" : "NO", "isRemind", "NO",
					"type", r.uid.equals(t.pub) ? "ASK" : "ANSWER", "content", r.s("content"),
					"audio", r.json("audio") == null ? new JsonArray() : r.json("audio"),
					"pics", r.json("pics") == null ? new JsonArray() : r.json("pics"), "awardPoint", 0));
			return NO_CONTENT;
		});
		s.on("GET", "/publishers/askings/([^/]+)/satisfactions/answers", false, r -> list(own(s, r, "askings", r.g(1)).parts.values()
				.stream().filter(p -> "YES".equals(str(p, "satisfied"))).map(p -> answer(s, p)).collect(Collectors.toList())));
		s.on("POST", "/publishers/askings/([^/]+)/satisfactions/answers", false,
				r -> satisfy(s, r, "YES"));
		s.on("DELETE", "/publishers/askings/([^/]+)/satisfactions/answers", false, r -> satisfy(s, r, "NO"));
		s.on("POST", "/publishers/askings/([^/]+)/adopted", false, r -> {
			Task t = own(s, r, "askings", r.g(1));
			JsonElement uids = r.json("uids");
			if (!"INPROGRESS".equals(t.st))
				throw err("该问题不能采纳");
			List<String> chosen = new ArrayList<>();
			for (JsonElement e : uids == null ? new JsonArray() : uids.getAsJsonArray())
				if (t.parts.containsKey(e.getAsString()) && "INPROGRESS".equals(str(t.parts.get(e.getAsString()), "st")))
					chosen.add(e.getAsString());
			if (chosen.isEmpty())
				throw err("请选择要采纳的回答");
			long award = num(t.f, "award"), each = award / chosen.size();
			for (String uid : chosen) {
				long a = each + (uid.equals(chosen.get(0)) ? award - each * chosen.size() : 0);
				t.parts.get(uid).addProperty("adopted", "YES");
				t.parts.get(uid).addProperty("award", a);
				s.money(uid, "INCOME", a, "回答被采纳：" + str(t.f, "title"), t.id);
			}
			for (JsonObject p : t.parts.values())
				if ("INPROGRESS".equals(str(p, "st"))) {
					p.addProperty("status", "YES".equals(str(p, "adopted")) ? "ADOPTED" : "FINISHED");
					p.addProperty("st", "FINISHED");
				}
			t.f.addProperty("adoptedNum", chosen.size());
			if (r.s("showType") != null)
				t.f.addProperty("showType", r.s("showType"));
			t.st = "FINISHED";
			t.f.addProperty("finishTime", now());
			return NO_CONTENT;
		});
		s.on("POST", "/publishers/askings/([^/]+)/complaints", false, r -> {
			Task t = own(s, r, "askings", r.g(1));
			JsonObject p = r.s("uid") == null ? null : t.parts.get(r.s("uid"));
			if (p != null)
				p.addProperty("complaint", r.s("type") == null ? "YES" : r.s("type"));
			return NO_CONTENT;
		});
		s.on("PUT", "/publishers/askings/([^/]+)/users/([^/]+)", false, r -> {
			Task t = own(s, r, "askings", r.g(1));
			if (s.users.containsKey(r.g(2)))
				UserApi.message(s, r.uid, r.g(2), "发布者邀请您查看问答「" + str(t.f, "title") + "」");
			return NO_CONTENT;
		});

		// ---- details last: their patterns would catch the named sub-paths above ----
		s.on("GET", "/publishers/" + K + "/([^/]+)", false, r -> pview(s, own(s, r, r.g(1), r.g(2))));
		s.on("GET", "/executors/" + K + "/([^/]+)", true, r -> {
			Task t = find(s, r.g(2), r.g(1));
			return status(t, r.uid) == null ? null : view(s, t, r.uid);
		});
	}

	static final Comparator<Task> NEWEST = Comparator.<Task> comparingLong(t -> num(t.f, "addTime"))
			.thenComparingLong(t -> t.seq).reversed();

	static Object create(BackendServer s, Req r, String kind) {
		JsonObject me = r.me();
		if (r.s("title") == null)
			throw bad("请填写标题");
		Task t = new Task();
		t.id = s.newId();
		t.kind = kind;
		t.type = TYPE.get(kind);
		t.pub = r.uid;
		t.st = EDITING_FIRST.contains(kind) ? "EDITING" : "NOTPAID";
		put(t.f, "id", t.id);
		put(t.f, "type", t.type);
		put(t.f, "publisher", r.uid);
		put(t.f, "publisherType", str(me, "type"));
		put(t.f, "addTime", now());
		put(t.f, "isTop", "NO");
		put(t.f, "credit", 0);
		t.f.add("additions", new JsonArray());
		for (String k : new String[] { "enrollNum", "completeNum", "confirmNum", "answerNum", "viewNum", "adoptedNum", "questionNum",
				"earnestMoney", "topFee" })
			put(t.f, k, 0);
		s.tasks.put(t.id, t);
		update(s, r, t);
		return obj("id", t.id);
	}

	static Object update(BackendServer s, Req r, Task t) {
		if (!"EDITING".equals(t.st) && !"NOTPAID".equals(t.st) && !"askings".equals(t.kind))
			throw err("任务已发布，不能修改");
		merge(t.f, r.p, "procedures", "id", "status", "publisher", "type", "questions");
		if (r.s("description") != null)
			t.f.addProperty("discription", str(t.f, "description"));
		else if (r.s("discription") != null)
			t.f.addProperty("description", str(t.f, "discription"));
		if (r.s("contact") != null)
			t.f.addProperty("pcontact", r.s("contact"));
		if (r.s("award") != null)
			t.f.addProperty("actualAward", num(t.f, "award"));
		// 任务地点、起始地、目的地的城市名由 adcode 得出（全国没有城市名）
		for (String[] k : new String[][] { { "adcode", "city" }, { "startAdcode", "startCity" }, { "stopAdcode", "stopCity" } })
			if (r.s(k[0]) != null)
				t.f.addProperty(k[1], s.region(r.s(k[0]))[1]);
		String typeId = r.s("typeId");
		if (typeId != null)
			for (String cat : new String[] { "askingTypes", "ONLINE_BOOST" })
				for (JsonElement e : cat.equals("askingTypes") ? s.arr(cat) : s.catalogue.getAsJsonObject("dictionaries").getAsJsonArray(cat))
					if (typeId.equals(str(e.getAsJsonObject(), "id")))
						t.f.addProperty("typeName", str(e.getAsJsonObject(), "name"));
		JsonElement steps = r.json("procedures");
		if (steps != null) {
			t.questions = new JsonArray();
			for (JsonElement e : steps.getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				o.remove("status");
				o.addProperty("id", "p" + s.newId().substring(0, 11));
				t.questions.add(o);
			}
		}
		if (num(t.f, "award") < 0 || num(t.f, "sampleNum") < 0)
			throw bad("金额或数量错误");
		return NO_CONTENT;
	}

	static Object pay(BackendServer s, Req r, Task t) {
		if (!r.uid.equals(t.pub))
			return null;
		if (!"EDITING".equals(t.st) && !"NOTPAID".equals(t.st))
			throw err("该任务已支付");
		long award = num(t.f, "award"), n = PER_SAMPLE.contains(t.kind) ? num(t.f, "sampleNum") : 1;
		if (award <= 0 || n <= 0)
			throw err("请先设置报酬和数量");
		if ("inquiries".equals(t.kind) && t.questions.size() == 0)
			throw err("请先添加问题");
		s.money(r.uid, "PAYMENT", -award * n, "发布任务：" + str(t.f, "title"), t.id);
		t.st = "INPROGRESS";
		t.f.addProperty("payTime", now());
		t.f.addProperty("checkTime", now());
		return NO_CONTENT;
	}

	static Task find(BackendServer s, String id, String kind) {
		Task t = s.tasks.get(id);
		if (t == null || (kind != null && !kind.equals(t.kind)))
			throw new ApiError(404, 3, "任务不存在");
		return t;
	}

	static Task own(BackendServer s, Req r, String kind, String id) {
		Task t = find(s, id, kind);
		if (!t.pub.equals(r.uid))
			throw new ApiError(404, 3, "任务不存在");
		return t;
	}

	static boolean open(Task t) {
		long stop = num(t.f, "stopTime");
		boolean full = PER_SAMPLE.contains(t.kind) && t.parts.size() >= num(t.f, "sampleNum");
		return "INPROGRESS".equals(t.st) && (stop <= 0 || stop > now()) && !full && t.executor == null;
	}

	/** The task's status as this viewer sees it from the executor side, null when executors don't see it. */
	static String status(Task t, String uid) {
		if (!Set.of("INPROGRESS", "FINISHED", "CLOSED", "CANCELED").contains(t.st))
			return null;
		JsonObject p = uid == null ? null : t.parts.get(uid);
		boolean live = "INPROGRESS".equals(t.st);
		if ("errands".equals(t.kind) || "others".equals(t.kind)) {
			if (t.executor != null && t.executor.equals(uid))
				return live ? "INPROGRESS" : "FINISHED".equals(t.st) ? "FINISHED" : "CLOSED";
			if (t.executor != null)
				return live ? "ROBBED" : "CLOSED";
			return p != null ? (live ? "INPROGRESS" : "CLOSED") : live ? "OPENED" : "CLOSED";
		}
		if (p != null) {
			String st = str(p, "st");
			if ("FINISHED".equals(st) || "EDITING".equals(st) && live)
				return st;
			return live ? "INPROGRESS" : "askings".equals(t.kind) && "FINISHED".equals(t.st) ? "FINISHED" : "CLOSED";
		}
		// 付费查看过的人不是参与者：问答详情按 CLOSED 加 isViewed 显示回答
		return open(t) ? "OPENED" : "CLOSED";
	}

	/** Adds the viewer as a participant (enrolment, acceptance, first answer), with a task code. */
	static JsonObject join(BackendServer s, Task t, String uid) {
		JsonObject p = t.parts.get(uid);
		if (p != null)
			return p;
		if (uid.equals(t.pub))
			throw err("不能参加自己发布的任务");
		if (!open(t))
			throw err("任务已结束或名额已满");
		p = obj("id", s.newId(), "uid", uid, "st", "INPROGRESS", "addTime", now(), "code", String.format("%06d", s.rnd.nextInt(1000000)),
				"answers", new JsonObject(), "steps", new JsonObject(), "additions", new JsonArray(), "askingExtras", new JsonArray());
		for (JsonElement e : t.questions)
			if (e.getAsJsonObject().has("step"))
				p.getAsJsonObject("steps").add(str(e.getAsJsonObject(), "id"),
						obj("status", "YES".equals(str(e.getAsJsonObject(), "commitText")) || "YES".equals(str(e.getAsJsonObject(), "commitPic"))
								? "PENDING" : "OK"));
		t.parts.put(uid, p);
		inc(t.f, "enrollNum", 1);
		return p;
	}

	/** The executor's part is done: pay the award, count it, and finish the task once every sample is done. */
	static void finish(BackendServer s, Task t, String uid, String counter) {
		JsonObject p = t.parts.get(uid);
		p.addProperty("st", "FINISHED");
		p.addProperty("finishTime", now());
		s.money(uid, "INCOME", num(t.f, "award"), "任务报酬：" + str(t.f, "title"), t.id);
		s.points(uid, s.catalogue.get("taskPoints").getAsLong());
		inc(t.f, counter, 1);
		if (PER_SAMPLE.contains(t.kind) && num(t.f, counter) >= num(t.f, "sampleNum")) {
			t.st = "FINISHED";
			t.f.addProperty("finishTime", now());
		}
	}

	static String boostState(JsonObject p) {
		Set<String> st = p.getAsJsonObject("steps").entrySet().stream().map(e -> str(e.getValue().getAsJsonObject(), "status"))
				.collect(Collectors.toSet());
		return st.contains("REJECTED") ? "REJECTED" : "FINISHED".equals(str(p, "st")) ? "PASSED" : st.contains("PENDING") ? "PENDING" : "COMMITTED";
	}

	/** Executor-side view: the task's fields plus this viewer's status and part. */
	static JsonObject view(BackendServer s, Task t, String uid) {
		JsonObject o = t.f.deepCopy(), p = uid == null ? null : t.parts.get(uid), pub = s.users.get(t.pub);
		o.remove("answer");
		o.remove("contact");
		o.addProperty("status", status(t, uid));
		o.addProperty("taskStatus", t.st);
		boolean anon = "YES".equals(str(t.f, "isAnonymity"));
		o.addProperty("nickname", anon ? "匿名用户" : str(pub, "nickname"));
		o.addProperty("portrait", anon ? "" : str(pub, "portrait"));
		o.addProperty("isFollow", t.followers.contains(uid) ? "YES" : null);
		o.addProperty("isViewed", t.viewers.contains(uid) ? "YES" : "NO");
		// an online step task can be complained about once a step was rejected; before that its detail offers "继续任务"
		o.addProperty("canComplaint", p != null && (!Set.of("onlineboosts", "ecommerces").contains(t.kind) || "REJECTED".equals(boostState(p))));
		o.addProperty("executor", t.executor);
		boolean mine = uid != null && uid.equals(t.executor);
		if (!mine && ("errands".equals(t.kind) || "others".equals(t.kind)))
			o.remove("pcontact");
		if (t.executor != null)
			o.addProperty("econtact", str(s.users.get(t.executor), "username"));
		if (p != null) {
			o.addProperty("code", str(p, "code"));
			o.addProperty("answerStatus", str(p, "answerStatus"));
			o.addProperty("isAdopted", "YES".equals(str(p, "adopted")) ? "YES" : "NO");
			if (!"errands".equals(t.kind) && !"others".equals(t.kind))
				o.addProperty("econtact", str(p, "contact"));
			if (!"offlineboosts".equals(t.kind))
				o.addProperty("contact", str(t.f, "contact"));
		} else if ("comprehensions".equals(t.kind))
			o.addProperty("answerStatus", (String) null);
		if ("comprehensions".equals(t.kind))
			o.addProperty("qid", t.id);
		return o;
	}

	/** Publisher-side view. */
	static JsonObject pview(BackendServer s, Task t) {
		JsonObject o = t.f.deepCopy();
		o.addProperty("status", t.st);
		// 可申请退款：已支付、无人参与、未申请过；跑腿和其他任务有人报名后为 null(可投诉)
		boolean errand = "errands".equals(t.kind) || "others".equals(t.kind);
		if (!t.f.has("complaintType") && errand && !t.parts.isEmpty())
			o.add("canRefund", null);
		else
			o.addProperty("canRefund", !t.f.has("complaintType") && "INPROGRESS".equals(t.st) && t.parts.isEmpty());
		o.addProperty("executor", t.executor);
		o.addProperty("econtact", t.executor == null ? null : str(s.users.get(t.executor), "username"));
		if (t.executor != null && t.parts.get(t.executor) != null)
			o.addProperty("code", str(t.parts.get(t.executor), "code"));
		o.addProperty("sampleNum", num(t.f, "sampleNum"));
		// 问答可暂停(PAnswersInprogressOrFinshedActivity 菜单)：进行中的
		if ("askings".equals(t.kind))
			o.addProperty("isCancel", "INPROGRESS".equals(t.st) ? "YES" : "NO");
		return o;
	}

	/** An answer to an asking, as APUsersAnswers / AnswersCommited. */
	static JsonObject answer(BackendServer s, JsonObject p) {
		JsonObject u = s.users.get(str(p, "uid"));
		return obj("uid", str(p, "uid"), "nickname", str(u, "nickname"), "portrait", str(u, "portrait"), "answer", str(p, "answer"),
				"commitPic", p.get("commitPic"), "commitAudio", p.get("commitAudio"), "status", str(p, "status"),
				"satisfied", str(p, "satisfied") == null ? "NO" : str(p, "satisfied"), "complaint", str(p, "complaint"),
				"isAnonymity", "NO", "isAddition", p.getAsJsonArray("additions").size() > 0 ? "YES" : "NO", "addTime", num(p, "addTime"),
				"additions", p.get("additions"), "askingExtras", p.getAsJsonArray("askingExtras").size() > 0 ? p.get("askingExtras") : null);
	}

	static Object satisfy(BackendServer s, Req r, String v) {
		JsonObject p = own(s, r, "askings", r.g(1)).parts.get(r.need("uid"));
		if (p == null)
			return null;
		p.addProperty("satisfied", v);
		return NO_CONTENT;
	}

	/** Questions of an inquiry in the executor's form (ids on options, next-question links, this part's answers). */
	static JsonArray questions(Task t, JsonObject part, boolean pub) {
		JsonArray out = new JsonArray();
		JsonArray qs = t.questions;
		JsonObject answers = part == null ? new JsonObject() : part.getAsJsonObject("answers");
		for (int i = 0; i < qs.size(); i++) {
			JsonObject q = qs.get(i).getAsJsonObject(), o = new JsonObject();
			String id = str(q, "id");
			String next = link(qs, q, i);
			JsonObject a = answers.getAsJsonObject(id);
			String chosen = a == null ? "" : String.valueOf(str(a, "optionIds")) + str(a, "optionId");
			for (String k : new String[] { "id", "question", "type", "imgUrl", "belongs", "matrices" })
				if (q.has(k))
					o.add(k, q.get(k));
			o.addProperty("answered", a != null);
			o.addProperty("nextQid", next);
			JsonArray opts = new JsonArray();
			JsonArray src = q.has("options") && q.get("options").isJsonArray() ? q.getAsJsonArray("options") : new JsonArray();
			for (int j = 0; j < src.size(); j++) {
				JsonObject so = src.get(j).getAsJsonObject(), oo = new JsonObject();
				String oid = id + "o" + (char) ('a' + j);
				oo.addProperty("id", oid);
				oo.add("option", so.get("option"));
				oo.add("imgUrl", so.get("imgUrl"));
				oo.addProperty("isBlank", str(so, "isBlank") == null ? "NO" : str(so, "isBlank"));
				oo.addProperty("isDefault", str(so, "isDefault") == null ? "NO" : str(so, "isDefault"));
				JsonArray ex = new JsonArray();
				if (pub && so.has("exclude") && so.get("exclude").isJsonArray())
					ex = so.get("exclude").getAsJsonArray();
				else if (so.has("exclude") && so.get("exclude").isJsonArray())
					for (JsonElement e : so.getAsJsonArray("exclude"))
						ex.add(e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? new JsonPrimitive(id + "o" + (char) ('a' + e.getAsInt()))
								: e);
				oo.add("exclude", ex);
				oo.addProperty("nextQid", so.get("isOver") != null && so.get("isOver").getAsBoolean() ? null
						: str(so, "nextQuesId") != null && has(qs, str(so, "nextQuesId")) ? str(so, "nextQuesId") : next);
				oo.addProperty("answered", chosen.contains(oid));
				opts.add(oo);
			}
			o.add("options", opts);
			out.add(o);
		}
		return out;
	}

	private static String link(JsonArray qs, JsonObject q, int i) {
		if (q.get("isOver") != null && q.get("isOver").getAsBoolean())
			return null;
		if (str(q, "nextQuesId") != null && has(qs, str(q, "nextQuesId")))
			return str(q, "nextQuesId");
		return i + 1 < qs.size() ? str(qs.get(i + 1).getAsJsonObject(), "id") : null;
	}

	private static boolean has(JsonArray qs, String id) {
		for (JsonElement e : qs)
			if (id.equals(str(e.getAsJsonObject(), "id")))
				return true;
		return false;
	}
}
