// Stand-in of the site's car pages and calls (listings, ads, contacts, questions, account) for running the app here.
package site;

import java.io.IOException;
import java.time.LocalDate;
import java.util.*;
import site.SiteServer.*;
import static site.SiteServer.*;

/**
 * Routes each request by host and path: the account host goes to login, logout or profile, an
 * editphotos parameter goes to the owner-only photo form, a path ending in /auto with a request
 * parameter goes to the question and contacts calls, a path ending in .html goes to one ad's page,
 * and every other request goes to the listing. The listing filters the auto records by status,
 * owner, city or region, brand and model, price and year ranges and many flag parameters. It then
 * sorts them by year, price or date, putting pinned ads first only in the default order, and shows
 * PAGE ads per page with a next link while more remain. The ad page renders the details and
 * questions, and hides a question whose status is 1 from everyone but the owner. Only the owner
 * may answer or delete a question, but anyone may ask one. Phones shown behind a captcha open for
 * the session once one answer matches, and the stored answer is cleared after each try.
 */
class Auto {
	static final int PAGE = 3; // ads per listing page, small so that paging shows
	static final String ICONS = "http://auto.drom.ru/i/";

	static void handle(Req r) throws IOException {
		if (r.host.equals("www.drom.ru")) www(r);
		else if (r.p.containsKey("editphotos")) editPhotos(r);
		else if (r.path.matches("/auto/?") && r.p("request") != null) ajax(r);
		else if (r.path.endsWith(".html")) ad(r);
		else listing(r);
	}

	static String url(Rec a) {
		return "http://" + a.s("city") + ".drom.ru/" + a.word("brand", 0) + "/" + a.word("model", 0) + "/" + a.id + ".html";
	}

	static String name(Rec a) { return a.rest("brand") + " " + a.rest("model"); }

	static String cityName(Rec a) { return find("city", a.s("city")).s("name"); }

	static String photo(Rec a, String prefix, int i) { return "http://auto.drom.ru/photo/" + a.id + "/" + prefix + i + ".jpg"; }

	static String phones(Rec a) {
		StringBuilder b = new StringBuilder();
		for (String p : a.all("phone")) b.append(b.length() > 0 ? ", " : "").append("<span class=\"phone\">").append(phone(p)).append("</span>");
		return b.toString();
	}

	// ---- listings: auto.drom.ru/[regionN/][archive/](all|brand[/model])/[pageN/]?..., <city>.drom.ru/(auto/all|brand[/model])/[pageN/]?... ----

	static void listing(Req r) throws IOException {
		List<String> seg = new ArrayList<>();
		int page = page(r, seg);
		Rec city = city(r.host);
		int region = 0;
		boolean archive = false;
		if (city != null) { if (!seg.isEmpty() && seg.get(0).equals("auto")) seg.remove(0); }
		else {
			if (!seg.isEmpty() && seg.get(0).matches("region\\d+")) region = Integer.parseInt(seg.remove(0).substring(6));
			if (!seg.isEmpty() && seg.get(0).equals("archive")) { archive = true; seg.remove(0); }
		}
		String brand = null, model = null;
		if (!seg.isEmpty() && !seg.get(0).equals("all")) { brand = seg.get(0); model = seg.size() > 1 ? seg.get(1) : null; }
		boolean my = r.p.containsKey("my");
		String user = r.user("auto");
		List<String> frames = new ArrayList<>(); // the body types sent as frametype<v>=<v>
		for (String k : r.p.keySet()) if (k.startsWith("frametype")) frames.add(r.p(k));
		List<String> colors = r.p("colorid") == null ? null : List.of(r.p("colorid").split("\\|")); // one or more colour ids
		List<Rec> found = new ArrayList<>();
		for (Rec a : recs("auto")) {
			Rec c = find("city", a.s("city"));
			double vol = Double.parseDouble(a.s("volume"));
			if (!a.s("status").equals(archive ? "archive" : "active")) continue;
			if (my && (user == null || !user.equals(a.s("owner")))) continue;
			if (city != null && !city.id.equals(c.id) || region != 0 && region != c.n("region")) continue;
			if (brand != null && !brand.equals(a.word("brand", 0)) || model != null && !model.equals(a.word("model", 0))) continue;
			if (!inRange(r, "minprice", "maxprice", a.n("price")) || !inRange(r, "minyear", "maxyear", a.n("year"))) continue;
			if (r.p("mv") != null && vol < num(r.p("mv")) || r.p("xv") != null && vol > num(r.p("xv"))) continue;
			if (r.n("fueltype") > 0 && r.n("fueltype") != a.n("fuel") || r.n("transmission") > 0 && r.n("transmission") != a.n("kpp")
					|| r.n("privod") > 0 && r.n("privod") != a.n("drive")) continue;
			if (r.n("damaged") == 1 && !a.mark("damaged") || r.n("damaged") == 2 && a.mark("damaged")) continue; // 1 needs repair, 2 doesn't
			if (r.n("pts") == 1 && !a.mark("nodocs") || r.n("pts") == 2 && a.mark("nodocs")) continue; // 1 no or bad papers, 2 papers in order
			if (r.n("unsold") == 1 && a.mark("sold") || r.n("ph") == 1 && a.n("photos") == 0) continue;
			if (colors != null && !colors.contains(a.word("color", 0))
					|| !frames.isEmpty() && !frames.contains(a.word("body", 0))) continue;
			if (r.n("w") > 0 && r.n("w") != a.n("wheel") || r.n("trade") > 0 && (r.n("trade") & a.n("trade")) == 0) continue;
			if (r.n("bezpr") == 1 && !a.mark("norun") || r.n("inomarka") == 1 && !a.mark("foreign") || r.n("new") == 1 && !a.mark("new")
					|| r.n("gtcars") == 1 && !a.mark("sport") || r.n("hybrid") == 1 && !a.mark("hybrid")) continue;
			if (!words(r.p("keywords"), name(a) + " " + a.s("desc") + " " + a.rest("color") + " " + a.all("param"))) continue;
			found.add(a);
		}
		String order = r.p("order"), dir = r.p("order_d");
		Comparator<Rec> by = "year".equals(order) ? Comparator.comparingInt(a -> a.n("year"))
				: "price".equals(order) ? Comparator.comparingInt(a -> a.n("price")) : Comparator.comparing(a -> a.s("date"));
		found.sort("asc".equals(dir) ? by : by.reversed());
		if (!my && order == null && dir == null) found.sort(Comparator.comparing(a -> !a.mark("pinned"))); // pinned ads lead the default order
		StringBuilder b = new StringBuilder("<h1>" + (my ? archive ? "Архив моих объявлений" : "Мои объявления" : "Продажа автомобилей") + "</h1>");
		if (my && user == null) b.append("<p>Войдите, чтобы увидеть свои объявления.</p>");
		int from = (page - 1) * PAGE, to = Math.min(found.size(), from + PAGE);
		if (from >= to) b.append("<p class=\"empty\">По вашему запросу ничего не найдено.</p>");
		else {
			b.append("<table class=\"newCatList\"><tr><th>Дата</th><th>Фото</th><th>Модель</th><th>Год</th><th>Двигатель</th><th>Пробег</th><th></th><th>Цена</th></tr>");
			for (Rec a : found.subList(from, to)) b.append(row(a, brand != null && model == null));
			b.append("</table>");
		}
		b.append("<div class=\"pager\">Страница ").append(page);
		if (to < found.size())
			b.append(" <a class=\"next\" href=\"http://").append(r.host).append(nextPage(r, page)).append("\">Следующая</a>");
		r.html("Продажа автомобилей", b.append("</div>").toString());
	}

	static String day(String iso) { LocalDate d = LocalDate.parse(iso); return String.format("%02d.%02d.%d", d.getDayOfMonth(), d.getMonthValue(), d.getYear()); }

	static double num(String s) { try { return Double.parseDouble(s.replace(',', '.')); } catch (Exception e) { return 0; } }

	/** One row of table.newCatList: the eight cells ListingParser reads by position. */
	static String row(Rec a, boolean modelOnly) {
		LocalDate d = LocalDate.parse(a.s("date"));
		String nm = esc(modelOnly ? a.rest("model") : name(a));
		return "<tr data-bull-id=\"" + a.id + "\"><td><nobr><a href=\"" + url(a) + "\">" + String.format("%02d-%02d", d.getDayOfMonth(), d.getMonthValue())
				+ "</a></nobr>" + (a.mark("pinned") ? "<img class=\"pinned\" src=\"" + ICONS + "pinned.png\">" : "")
				+ (a.mark("upped") ? "<img class=\"upped\" src=\"" + ICONS + "upped.png\">" : "") + "</td>"
				+ "<td>" + (a.n("photos") > 0 ? "<img src=\"" + photo(a, "ttn_140_", 1) + "\">" : "") + "</td>"
				+ "<td>" + (a.mark("sold") ? "<strike>" + nm + "</strike>" : nm) + "</td>"
				+ "<td>" + a.n("year") + "</td>"
				+ "<td>" + esc(a.s("volume") + " л, " + a.rest("fuel") + ", " + a.rest("kpp") + ", " + a.rest("drive")) + "</td>"
				+ "<td>" + (a.n("run") > 0 ? money(a.n("run")) : "&nbsp;") + "</td>"
				+ "<td>" + (a.mark("nodocs") ? "<img src=\"" + ICONS + "nodocs.png\">" : "") + (a.mark("damaged") ? "<img src=\"" + ICONS + "damaged.png\">" : "") + "</td>"
				+ "<td><span>" + money(a.n("price")) + " руб.</span> <span>" + esc(cityName(a)) + "</span></td></tr>";
	}

	// ---- the ad: <city>.drom.ru/<brand>/<model>/<id>.html ----

	static void ad(Req r) throws IOException {
		String id = r.path.replaceAll(".*/(\\d+)\\.html$", "$1");
		Rec a = find("auto", id);
		if (a == null || !r.host.equals(a.s("city") + ".drom.ru")) { r.html(404, "Объявление не найдено", "<p>Объявление не найдено</p>"); return; }
		boolean own = a.s("owner") != null && a.s("owner").equals(r.user("auto"));
		StringBuilder b = new StringBuilder("<h1>" + esc(name(a)) + ", " + a.n("year") + " год</h1>");
		if (a.mark("sold")) b.append("<div class=\"sold\">Автомобиль продан!</div>");
		if (a.s("status").equals("archive")) b.append("<p class=\"archive\">Объявление находится в архиве.</p>");
		b.append("<div id=\"usual_photos\">");
		for (int i = 1; i <= a.n("photos"); i++) b.append("<a href=\"").append(photo(a, "", i)).append("\"><img src=\"").append(photo(a, "tn_", i)).append("\"></a>");
		b.append("</div><table><tr><td class=\"adv-text\"><div class=\"b-media-cont_theme_dot\">").append(money(a.n("price"))).append(" руб.</div>");
		label(b, "Город:", esc(cityName(a)));
		label(b, "Двигатель:", esc(a.rest("fuel") + ", " + a.s("volume") + " л"));
		label(b, "Трансмиссия:", esc(a.rest("kpp")));
		label(b, "Привод:", esc(a.rest("drive")));
		if (a.n("run") > 0) label(b, "Пробег, км:", money(a.n("run")));
		label(b, "Цвет:", esc(a.rest("color")));
		if (a.mark("nodocs")) label(b, "Документы:", "нет");
		if (a.mark("damaged")) label(b, "Состояние:", "требует ремонта");
		for (String p : a.all("param")) label(b, esc(p.split("\\|")[0]), esc(p.split("\\|")[1]));
		if (a.s("desc") != null) label(b, "Дополнительно:", lines(a.s("desc")));
		if (a.s("tuning") != null) label(b, "Тюнинг:", lines(a.s("tuning")));
		if (a.s("contact") != null) label(b, "Контакт:", esc(a.s("contact")));
		if (a.s("site") != null) label(b, "Сайт:", "<a href=\"" + esc(a.s("site")) + "\">" + esc(a.s("site")) + "</a>");
		if (a.s("contacts").equals("open")) label(b, a.all("phone").size() > 1 ? "Телефоны:" : "Телефон:", String.join(", ", a.all("phone").stream().map(SiteServer::phone).toList()));
		b.append("</td></tr></table>");
		if (!a.s("contacts").equals("open")) b.append("<div id=\"show_contacts\"><a href=\"#\">Показать контакты</a></div>");
		b.append("<h2>Вопросы продавцу</h2><div class=\"questions\">");
		for (Q q : a.qs) {
			b.append("<div class=\"questionWrapper").append(q.status == 1 && !own ? " hidden" : "").append("\" id=\"question_").append(q.id).append("\">")
					.append("<div class=\"question\"><div class=\"n\">").append(esc(q.author)).append(", ").append(day(q.date)).append("</div><p>").append(lines(q.text)).append("</p></div>");
			if (q.answer != null) b.append("<div class=\"an\">").append(lines(q.answer)).append("</div>");
			else b.append("<small class=\"red\">Нет ответа</small>");
			b.append("</div>");
		}
		r.html("Продажа " + name(a) + " " + a.n("year") + " год, " + cityName(a), b.append("</div>").toString());
	}

	/** A span.label and its value up to the line break, as AdLoadTask walks them. */
	static void label(StringBuilder b, String label, String valueHtml) {
		b.append("<span class=\"label\">").append(label).append("</span> ").append(valueHtml).append("<br>");
	}

	// ---- the edit-photos page: only the owner's session gets the form ----

	static void editPhotos(Req r) throws IOException {
		Rec a = find("auto", r.p("bull_id"));
		String user = r.user("auto");
		if (a == null || user == null || !user.equals(a.s("owner"))) { r.html("Редактирование фото", "<p>Нет доступа к объявлению. Войдите как его владелец.</p>"); return; }
		StringBuilder b = new StringBuilder("<form id=\"editPhotosForm\" method=\"post\" action=\"/?editphotos&amp;bull_id=" + a.id + "\">");
		for (int i = 1; i <= a.n("photos"); i++) b.append("<img src=\"").append(photo(a, "tn_", i)).append("\">");
		r.html("Редактирование фото", b.append("<input type=\"file\" name=\"photo\"><input type=\"submit\" value=\"Сохранить\"></form>").toString());
	}

	// ---- ajax calls on <city>.drom.ru/auto/?request=... ----

	static void ajax(Req r) throws IOException {
		String req = r.p("request");
		if (req.equals("ajax_show_contacts")) { contacts(r); return; }
		String user = r.user("auto");
		if (req.equals("ajax_ask_question")) {
			Rec a = find("auto", r.p("bull_id"));
			String text = r.p("question");
			if (a == null) { error(r, "Объявление не найдено"); return; }
			if (text == null || text.isBlank()) { error(r, "Введите текст вопроса"); return; }
			Q q = new Q();
			q.id = ++nextQ; q.kind = "q"; q.text = text.trim(); q.date = LocalDate.now().toString();
			q.author = r.p("name") != null && !r.p("name").isBlank() ? r.p("name").trim() : user != null ? account("auto", user).s("name") : "Гость";
			a.qs.add(q);
			r.xml("<error>0</error><question_id>" + q.id + "</question_id>");
			return;
		}
		if (!req.equals("ajax_answer_question") && !req.equals("ajax_delete_question")) { error(r, "Неизвестный запрос"); return; }
		for (Rec a : recs("auto"))
			for (Q q : a.qs)
				if (String.valueOf(q.id).equals(r.p("question_id"))) {
					if (user == null || !user.equals(a.s("owner"))) { error(r, "Отвечать и удалять может только владелец объявления"); return; }
					if (req.equals("ajax_delete_question")) a.qs.remove(q);
					else if (r.p("answer") == null || r.p("answer").isBlank()) { error(r, "Введите текст ответа"); return; }
					else { q.answer = r.p("answer").trim(); q.status = r.n("status") == 1 ? 1 : 2; }
					r.xml("<error>0</error>");
					return;
				}
		error(r, "Вопрос не найден");
	}

	static void error(Req r, String message) throws IOException { r.xml("<error>1</error><user_message>" + esc(message) + "</user_message>"); }

	/** JSON for the page's own request; XML when it carries the captcha answer (captcha=1). */
	static void contacts(Req r) throws IOException {
		Rec a = find("auto", r.p("bull_id"));
		boolean withCaptcha = r.p("captcha") != null;
		if (a == null) {
			if (withCaptcha) error(r, "Объявление не найдено");
			else r.send(200, "application/json; charset=utf-8", "{\"error\":true}".getBytes(UTF8));
			return;
		}
		boolean need = a.s("contacts").equals("captcha") && !r.sess.open.contains(a.id);
		if (need && withCaptcha) {
			String k = r.p("captcha_keystring");
			if (k != null && r.sess.captcha != null && k.trim().equalsIgnoreCase(r.sess.captcha)) { r.sess.open.add(a.id); need = false; }
			r.sess.captcha = null; // one answer per picture
		}
		if (withCaptcha) r.xml(need ? "<need_enter_captcha>1</need_enter_captcha>" : "<contacts>" + phones(a) + "</contacts>");
		else r.send(200, "application/json; charset=utf-8", (need ? "{\"error\":false,\"need_captcha\":true}"
				: "{\"error\":false,\"phones\":\"" + phones(a).replace("\"", "\\\"").replace("/", "\\/") + "\"}").getBytes(UTF8));
	}

	// ---- account on www.drom.ru/myreg.php ----

	static void www(Req r) throws IOException {
		String action = r.p("action");
		if ("validate_identity".equals(action)) {
			Rec acc = account("auto", r.p("sign"));
			if (acc != null && !acc.s("password").equals(r.p("password"))) acc = null;
			if (acc == null) { loginForm(r, "Неверный логин или пароль"); return; }
			r.login("auto", acc.s("login"));
			profile(r, acc.s("login"));
		} else if ("logout".equals(action)) {
			r.logout("auto");
			r.html("Выход", "<p>Вы вышли из личного кабинета.</p><p><a href=\"https://www.drom.ru/myreg.php\">Войти</a></p>");
		} else if (r.user("auto") != null) profile(r, r.user("auto"));
		else loginForm(r, null);
	}

	static void loginForm(Req r, String error) throws IOException {
		r.html("Вход", (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
				+ "<form method=\"post\" action=\"https://www.drom.ru/myreg.php?action=validate_identity\">"
				+ "<input name=\"sign\"><input type=\"password\" name=\"password\"><input type=\"submit\" value=\"Войти\"></form>");
	}

	static void profile(Req r, String login) throws IOException {
		int active = 0, archived = 0;
		for (Rec a : recs("auto"))
			if (login.equals(a.s("owner"))) { if (a.s("status").equals("active")) active++; else archived++; }
		r.html("Личный кабинет", "<h1>" + esc(account("auto", login).s("name")) + "</h1>"
				+ "<div class=\"profile-row\"><a href=\"http://auto.drom.ru/all/?my\">Актуальные объявления</a> (" + active + ")</div>"
				+ "<div class=\"profile-row\"><a href=\"http://auto.drom.ru/archive/all/?my\">Архив объявлений</a> (" + archived + ")</div>"
				+ "<div class=\"profile-row\"><a href=\"http://www.drom.ru/myreg.php?action=logout\">Выйти</a></div>");
	}
}
