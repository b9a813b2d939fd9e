// Stand-in of the site's moto pages and calls (listings, bulletins, contacts, questions, sign in) for running the app here.
package site;

import java.io.IOException;
import java.time.LocalDate;
import java.util.*;
import site.SiteServer.*;
import static site.SiteServer.*;

/**
 * Routes requests for the moto host by path to the sign-in, logout, question, contacts, bulletin
 * and listing pages. Each page is HTML built from the in-memory records SiteServer loads. The
 * listing filters by section, city, numeric ranges, checkbox values and words, sorts newest first,
 * and shows pinned bulletins as blocks on page one only. Captcha-guarded contacts open for a
 * session only after a correct POST of the text last drawn for it, and questions need a signed-in
 * account.
 */
class Moto {
	static final int PAGE = 3; // rows per listing page; pinned bulletins come as blocks on the first page
	static final String[] MONTHS = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};

	static void handle(Req r) throws IOException {
		String p = r.path;
		if (p.equals("/sign")) sign(r);
		else if (p.equals("/logout")) { r.logout("moto"); r.html("Выход", "<p>Вы вышли.</p><p><a href=\"/sign\">Войти</a></p>"); }
		else if (p.matches("/bulletin/\\d+/ask/?")) ask(r, p.split("/")[2]);
		else if (p.matches("/ajax_contacts/\\d+/?")) contacts(r, p.split("/")[2]);
		else if (p.endsWith(".html")) bulletin(r, p.replaceAll(".*?(\\d+)\\.html$", "$1"));
		else listing(r);
	}

	static String url(Rec b) { return "http://moto.drom.ru/" + b.s("city") + "/" + b.s("section").replaceFirst("/.*", "") + "/" + b.id + ".html"; }

	static String photo(Rec b, int i, String size) { return "http://moto.drom.ru/img/" + b.id + "_" + i + "_" + size + ".jpg"; }

	static String cityName(Rec b) { return find("city", b.s("city")).s("name"); }

	static String date(Rec b) { LocalDate d = LocalDate.parse(b.s("date")); return d.getDayOfMonth() + " " + MONTHS[d.getMonthValue() - 1]; }

	static String annotation(Rec b) {
		List<String> l = new ArrayList<>();
		if (b.n("year") > 0) l.add(b.n("year") + " г.");
		for (String k : new String[]{"class", "equip"}) if (b.s(k) != null) l.add(b.s(k));
		l.add(Map.of("new", "новый", "used", "б/у", "refurbished", "восстановленный").getOrDefault(b.s("condition"), ""));
		return esc(String.join(", ", l));
	}

	// ---- listings: /[section[/sub]/][+/<words>/][pageN/]?city=..&filters ----

	static void listing(Req r) throws IOException {
		List<String> seg = new ArrayList<>();
		int page = page(r, seg);
		String words = null;
		int plus = -1; // the "+" before the words; jsoup sends it as %20
		for (int i = seg.size() - 1; i >= 0; i--) if (seg.get(i).equals("+") || dec(seg.get(i), false).isBlank()) plus = i;
		if (plus >= 0) { words = plus + 1 < seg.size() ? dec(seg.get(plus + 1), false) : null; seg = seg.subList(0, plus); }
		String section = String.join("/", seg);
		if (section.equals("set")) section = "";
		int city = r.n("city");
		List<Rec> found = new ArrayList<>();
		for (Rec b : recs("moto")) {
			Rec c = find("city", b.s("city"));
			String type = b.s("type") == null ? "bulletin" : b.s("type");
			if (!section.isEmpty() && !(b.s("section") + "/").startsWith(section + "/")) continue;
			if (city > 0 && city != c.n("region") && city != c.n("moto")) continue;
			if ((r.n("year_min") > 0 || r.n("year_max") > 0) && b.n("year") == 0 || !inRange(r, "year_min", "year_max", b.n("year"))) continue;
			if (!inRange(r, "price_min", "price_max", b.n("price"))) continue;
			if (!anyOf(r, "condition[]", b.s("condition")) || !anyOf(r, "motoBodyType[]", b.s("class"))
					|| !anyOf(r, "motoEquipmentType[]", b.s("equip")) || !anyOf(r, "type[]", type)) continue;
			if (!words(words, b.s("name") + " " + b.s("desc") + " " + b.all("param"))) continue;
			found.add(b);
		}
		found.sort(Comparator.comparing((Rec b) -> b.s("date")).reversed());
		List<Rec> rows = new ArrayList<>(), blocks = new ArrayList<>();
		for (Rec b : found) (b.mark("pinned") ? blocks : rows).add(b);
		StringBuilder s = new StringBuilder("<h1>Продажа мототехники</h1>");
		if (page == 1 && !found.isEmpty()) s.append("<div class=\"notificationPlate\">Найдено объявлений: ").append(found.size()).append("</div>");
		if (found.isEmpty()) s.append("<p class=\"empty\">По вашему запросу ничего не найдено.</p>");
		s.append("<table class=\"bulletins\"><tr><td id=\"bulletins\"><table>");
		if (page == 1 && !blocks.isEmpty()) {
			s.append("<tr><td class=\"blocksCell\" colspan=\"3\">");
			for (Rec b : blocks)
				s.append("<div class=\"bulletinBlock\"><div class=\"image\">").append(b.n("photos") > 0 ? "<img src=\"" + photo(b, 1, "thumbnail120") + "\">" : "")
						.append("</div><div class=\"title\"><a href=\"").append(url(b)).append("\">").append(esc(b.s("name"))).append("</a></div>")
						.append("<table><tr><td class=\"price\">").append(money(b.n("price"))).append(" р.</td></tr></table><div class=\"annotation\">")
						.append(annotation(b)).append("</div><div class=\"city\">").append(esc(cityName(b))).append("</div></div>");
			s.append("</td></tr>");
		}
		int from = (page - 1) * PAGE, to = Math.min(rows.size(), from + PAGE);
		for (Rec b : rows.subList(Math.min(from, to), to)) {
			String auction = b.s("auction") == null ? "regular" : b.s("auction");
			s.append("<tr><td class=\"imageCell\">").append(b.n("photos") > 0 ? "<img class=\"lazyLoad\" src=\"http://moto.drom.ru/i/blank.png\" data-echo=\"" + photo(b, 1, "thumbnail120") + "\">" : "")
					.append("</td><td class=\"descriptionCell\"><a class=\"bulletinLink\" href=\"").append(url(b)).append("\">").append(esc(b.s("name"))).append("</a>")
					.append(b.mark("upped") ? " <a class=\"up active\" href=\"#\">&uarr;</a>" : "")
					.append("<div class=\"finalPrice ").append(auction).append("\">").append(money(b.n("price"))).append(" р.</div>")
					.append(b.s("current") != null ? "<span class=\"price current\">" + money(b.n("current")) + "</span>" : "")
					.append("<div class=\"annotation\">").append(annotation(b)).append("</div></td><td class=\"dateCell\">").append(date(b))
					.append("<div class=\"city\">").append(esc(cityName(b))).append("</div></td></tr>");
		}
		s.append("</table></td></tr></table><div class=\"pager\">Страница ").append(page);
		if (to < rows.size())
			s.append(" <a class=\"nextpage\" href=\"").append(nextPage(r, page)).append("\">Далее</a>");
		r.html("Продажа мототехники", s.append("</div>").toString());
	}

	/** True when the query does not carry the parameter or one of its values is the bulletin's. */
	static boolean anyOf(Req r, String key, String value) { return r.ps(key).isEmpty() || r.ps(key).contains(value); }

	// ---- the bulletin: moto.drom.ru/<city>/<section>/<id>.html ----

	static void bulletin(Req r, String id) throws IOException {
		Rec b = find("moto", id);
		if (b == null) { r.html(404, "Объявление не найдено", "<p>Объявление не найдено</p>"); return; }
		StringBuilder s = new StringBuilder("<h1>" + esc(b.s("name")) + "</h1><div class=\"bulletinImages\">");
		for (int i = 1; i <= b.n("photos"); i++) s.append("<img src=\"").append(photo(b, i, "bulletin")).append("\">");
		s.append("</div><div id=\"fieldsetView\">");
		field(s, "Цена:", money(b.n("price")) + " р.");
		if (b.s("current") != null) field(s, "Текущая ставка:", money(b.n("current")) + " р.");
		for (String p : b.all("param")) field(s, esc(p.split("\\|")[0]), esc(p.split("\\|")[1]));
		for (String m : b.all("more"))
			s.append("<div class=\"text\"><h3>").append(esc(m.split("\\|")[0])).append("</h3><div class=\"inplace\">").append(lines(m.split("\\|")[1])).append("</div></div>");
		s.append("</div><div class=\"bulletinText\"><p>").append(lines(b.s("desc"))).append("</p></div><div class=\"contacts\">");
		if (b.s("contacts").equals("open")) s.append(phones(b));
		else s.append("<a class=\"viewAjaxContacts\" href=\"/ajax_contacts/").append(b.id).append("/\">Показать контакты</a>");
		s.append("</div><h2>Вопросы</h2><div class=\"dialog\">");
		for (Q q : b.qs)
			s.append("<div class=\"message").append(q.kind.equals("a") ? " fromMessage" : "").append("\"><strong>").append(esc(q.author))
					.append("</strong>: <span class=\"text\">").append(esc(q.text)).append("</span></div>");
		r.html(b.s("name") + " — " + cityName(b), s.append("</div>").toString());
	}

	static void field(StringBuilder s, String label, String valueHtml) {
		s.append("<div class=\"field\"><div class=\"label\">").append(label).append("</div><div class=\"value\">").append(valueHtml).append("</div></div>");
	}

	static String phones(Rec b) {
		StringBuilder s = new StringBuilder();
		for (String p : b.all("phone")) s.append("<span class=\"phone\">").append(phone(p)).append("</span> ");
		return s.toString();
	}

	/** GET ?ajax=1 gives the phones or the captcha form; POST code + captchaCrypt answers the form. */
	static void contacts(Req r, String id) throws IOException {
		Rec b = find("moto", id);
		if (b == null) { r.html(404, "Нет", "<p>Объявление не найдено</p>"); return; }
		boolean need = b.s("contacts").equals("captcha") && !r.sess.open.contains("moto" + id), wrong = false;
		if (need && r.method.equals("POST")) {
			String code = r.p("code");
			wrong = !(code != null && r.sess.captcha != null && code.trim().equalsIgnoreCase(r.sess.captcha) && Objects.equals(r.p("captchaCrypt"), r.sess.crypt));
			if (!wrong) { r.sess.open.add("moto" + id); need = false; }
			r.sess.captcha = null;
		}
		if (!need) { r.html("Контакты", "<div class=\"contacts\">" + phones(b) + "</div>"); return; }
		r.sess.crypt = token();
		r.html("Контакты", (wrong ? "<p class=\"error\">Неверно введены символы</p>" : "") + "<form action=\"/ajax_contacts/" + id + "/\" method=\"post\">"
				+ "<img src=\"/captcha/?crypt=" + r.sess.crypt + "\"><input type=\"hidden\" name=\"captchaCrypt\" value=\"" + r.sess.crypt + "\">"
				+ "<input name=\"code\"><input type=\"submit\" value=\"Показать\"></form>");
	}

	static void ask(Req r, String id) throws IOException {
		Rec b = find("moto", id);
		String user = r.user("moto"), text = r.p("questionText");
		if (b == null) { r.html(404, "Нет", "<p>Объявление не найдено</p>"); return; }
		if (user == null) { r.html(403, "Вход", "<p>Задавать вопросы могут только вошедшие пользователи.</p>"); return; }
		if (!r.method.equals("POST") || text == null || text.isBlank()) { r.html(400, "Вопрос", "<p>Введите текст вопроса.</p>"); return; }
		Q q = new Q();
		q.id = ++nextQ; q.kind = "q"; q.author = account("moto", user).s("name"); q.text = text.trim();
		b.qs.add(q);
		r.html("Вопрос", "<p>Вопрос отправлен.</p><p><a href=\"" + url(b) + "\">Вернуться к объявлению</a></p>");
	}

	static void sign(Req r) throws IOException {
		if (r.method.equals("POST")) {
			Rec acc = account("moto", r.p("sign"));
			if (acc != null && !acc.s("password").equals(r.p("password"))) acc = null;
			if (acc != null) { r.login("moto", acc.s("login")); signedIn(r, acc.s("login")); return; }
		} else if (r.user("moto") != null) { signedIn(r, r.user("moto")); return; }
		r.html("Вход", (r.method.equals("POST") ? "<p class=\"error\">Неверный логин или пароль</p>" : "")
				+ "<form method=\"post\" action=\"https://moto.drom.ru/sign\"><input name=\"sign\"><input type=\"password\" name=\"password\"><input type=\"submit\" value=\"Войти\"></form>");
	}

	static void signedIn(Req r, String login) throws IOException {
		r.html("Личный кабинет", "<h1>" + esc(account("moto", login).s("name")) + "</h1><p><a href=\"/personal/actual/bulletins\">Мои объявления</a></p><p><a href=\"/logout\">Выйти</a></p>");
	}
}
