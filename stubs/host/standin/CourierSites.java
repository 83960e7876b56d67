/*
 * Stand-in for the 22 courier sites, served on 127.0.0.1:80 by StandInServers (stubs/hosts points every courier host
 * there). It finds the courier from the request path, reads the tracking number from the query or form field that
 * courier's task puts it in, looks it up in stubs/data/shipments.json and renders that shipment's events in the shape
 * the courier's task parses. A number it doesn't hold gets the courier's "no record" answer.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Unlike the live courier sites, which hold real shipments, every courier is answered here by one
 * handler: the request path alone picks the courier, a listed path always gets status 200 with a
 * page built from stubs/data/shipments.json, and any other path gets 404.
 */
public final class CourierSites implements HttpHandler {

	/** A shipment in stubs/data/shipments.json: its number, courier code and events, oldest first. */
	public static final class Shipment {
		public String number;
		public String courier;
		public List<Event> events;
	}

	/** date yyyy-MM-dd, time HH:mm:ss */
	public static final class Event {
		public String date;
		public String time;
		public String location;
		public String status;
	}

	public static List<Shipment> shipments() throws IOException {
		String json = Files.readString(Path.of(StandInServers.DATA_DIR, "shipments.json"));
		return Arrays.asList(new Gson().fromJson(json, Shipment[].class));
	}

	private interface Page {
		String render(List<Event> events, String number);
	}

	private record Site(String courier, String field, Page page) {
	}

	/** By request path: the courier, the query or form field holding the number, and its page. */
	private static final Map<String, Site> SITES = new HashMap<>();

	private static void site(String path, String courier, String field, Page page) {
		SITES.put(path, new Site(courier, field, page));
	}

	static {
		site("/shipment-tracking/", "ABX", "tno", CourierSites::abx);
		site("/TrackingHandler.ashx", "AIRPAK", "cn", CourierSites::airpak);
		site("/MY/ShipmentTrack.aspx", "CITYLINK", "no", CourierSites::citylink);
		site("/web/trackWaybill.action", "COMONE", "waybillNum", CourierSites::comone);
		site("/ecommerce/track/", "DEX", "ref", CourierSites::checkpoints);
		site("/shipmentTracking", "DHL", "AWB", CourierSites::dhl);
		site("/Tracking.php", "DPE", "tracknumbers", CourierSites::dpe);
		site("/apps/fedextrack/", "FEDEX", "tracknumbers", CourierSites::fedex);
		site("/track_trace.php", "FREIGHTMARK", "cnno", CourierSites::freightmark);
		site("/official/json/etracking.php", "GDEX", "cn", CourierSites::gdex);
		site("/track.php", "JNT", "awbs", CourierSites::jnt);
		site("/trackstatus.asp", "KANGAROO", "CN_NO", CourierSites::kangaroo);
		site("/cn_tracking.php", "KTMD", "cn", CourierSites::ktmd);
		site("/tracker", "LEX", "trackingNumber", CourierSites::lex);
		site("/tracking/track", "LWE", "hawb", CourierSites::lwe);
		site("/en-my/tracking", "NINJAVAN", "id", CourierSites::checkpoints);
		site("/v2/cgi-bin/trackbe.cfm", "NW", "cn", CourierSites::nw);
		site("/postal-services/quick-access/", "POSMY", "trackingNo03", CourierSites::posmy);
		site("/track/consignment", "SKYNET", "hawbNoList", CourierSites::skynet);
		site("/gli_trace/GDXTX010S10Action_doSearch.action", "TQB", "tTrackingNoInputVal1", CourierSites::tqb);
		site("/webtracker/tracker.do", "TNT", "cons", CourierSites::tnt);
		site("/WebTracking/processInputRequest", "UPS", "tracknum", CourierSites::ups);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Site site = SITES.get(exchange.getRequestURI().getPath());
		if (site == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> fields = fields(exchange.getRequestURI().getRawQuery());
		fields.putAll(fields(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
		String number = fields.getOrDefault(site.field(), "");
		List<Event> events = shipments().stream()
				.filter(s -> s.courier.equals(site.courier()) && s.number.equals(number))
				.findFirst().map(s -> s.events).orElse(List.of());
		String page = site.page().render(events, number);
		byte[] body = page.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (page.startsWith("{") || page.startsWith("[") ? "application/json" : "text/html") + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, String> fields(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return fields;
	}

	/** The event's date and time in the given SimpleDateFormat pattern (English names). */
	private static String at(Event e, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.ENGLISH)
					.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(e.date + " " + e.time));
		} catch (ParseException x) {
			throw new IllegalArgumentException(x);
		}
	}

	private static String each(List<Event> events, Function<Event, String> row) {
		return events.stream().map(row).collect(Collectors.joining());
	}

	/** Per date: open (given the day's first event), the day's rows, close. */
	private static String days(List<Event> events, Function<Event, String> open, Function<Event, String> row, String close) {
		Map<String, List<Event>> days = events.stream().collect(Collectors.groupingBy(e -> e.date, LinkedHashMap::new, Collectors.toList()));
		return days.values().stream().map(day -> open.apply(day.get(0)) + each(day, row) + close).collect(Collectors.joining());
	}

	private static String abx(List<Event> events, String number) {
		return "<div class='tracking'><ul>" + (events.isEmpty()
				? "<li><div class='title'>SORRY</div><div class='info'>No record found for " + number + "</div></li>"
				: each(events, e -> "<li><div class='title'>" + e.location + "</div><div class='info'>" + e.status
						+ "</div><div class='time'><span>" + at(e, "dd/MMM/yyyy") + "</span><span>" + at(e, "hh:mm a") + "</span></div></li>"))
				+ "</ul></div>";
	}

	private static String airpak(List<Event> events, String number) {
		return new Gson().toJson(Map.of("TrackingDetails", events.stream().map(e -> Map.of("TrackingLocation", e.location,
				"TrackingDisplayDate", at(e, "dd MMM yyyy"), "TrackingDisplayTime", at(e, "hh:mm a"), "TrackingEventName", e.status))
				.collect(Collectors.toList())));
	}

	private static String citylink(List<Event> events, String number) {
		return events.isEmpty() ? "<p>No record found for consignment " + number + "</p>"
				: "<table id='MainTable'><tr><td>Consignment " + number + "</td></tr><tr><td><table>"
				+ days(events, d -> "<tr><td bgcolor='#CCCCCC'>&nbsp;</td><td>" + at(d, "EEEE, MMMM dd, yyyy") + "</td></tr><tr><td></td><td><table>",
						e -> "<tr><td>" + e.status + "</td><td>" + at(e, "hh:mm a") + "</td><td>" + e.location + "</td></tr>", "</table></td></tr>")
				+ "</table></td></tr></table>";
	}

	private static String comone(List<Event> events, String number) {
		return new Gson().toJson(events.stream().map(e -> Map.of("date", e.date, "time", e.time, "position", e.location,
				"podstatus", e.status)).collect(Collectors.toList()));
	}

	/** DEX and Ninja Van */
	private static String checkpoints(List<Event> events, String number) {
		return "<div id='checkpoints_container_wrapper'><ul>" + each(events, e -> "<li class='checkpoint'><div class='checkpoint__time'><strong>"
				+ at(e, "MMM dd, yyyy") + "</strong><div class='hint'>" + at(e, "hh:mm a") + "</div></div><div class='checkpoint__content'><strong>"
				+ e.status + "</strong><div class='hint'>" + e.location + "</div></div></li>") + "</ul></div>";
	}

	private static String dhl(List<Event> events, String number) {
		return new Gson().toJson(events.isEmpty() ? Map.of("errors", List.of(Map.of("message", "No shipment found for " + number)))
				: Map.of("results", List.of(Map.of("id", number, "checkpoints", events.stream().map(e -> Map.of("location", e.location,
						"description", e.status, "date", at(e, "EEEE, MMMM dd, yyyy"), "time", at(e, "HH:mm"))).collect(Collectors.toList())))));
	}

	private static String dpe(List<Event> events, String number) {
		return "<div id='subhdrbody'><table><tr><td>Tracking " + number + "</td></tr></table><table><tr><td>DateTime</td><td>Location</td><td>Status</td></tr>"
				+ each(events, e -> "<tr><td>" + at(e, "yyyy-MM-dd HH:mm") + "</td><td>" + e.location + "</td><td>" + e.status + "</td></tr>")
				+ "</table></div>";
	}

	private static String fedex(List<Event> events, String number) {
		return "<div class='dp_body_area'><div class='dp_travel_history_area'><table class='th_table'><tr><th>Date/Time</th><th>Activity</th></tr>"
				+ days(events, d -> "<tr><td><div class='travel_history_header_date'>" + at(d, "dd/MM/yyyy - EEEE") + "</div></td></tr>",
						e -> "<tr><td>" + at(e, "HH:mm") + "</td><td><div class='status'>" + e.status + "</div><div class='location'>" + e.location
								+ "</div></td></tr>", "")
				+ "</table></div></div>";
	}

	private static String freightmark(List<Event> events, String number) {
		return "<div class='shipping_content'><table><tr><td>Consignment " + number + "</td></tr></table>"
				+ "<table><tr><th>Date</th><th>Time</th><th>Location</th><th>Status</th></tr>"
				+ each(events, e -> "<tr><td>" + at(e, "dd MMM yyyy") + "</td><td>" + at(e, "HH:mm") + "</td><td>" + e.location + "</td><td>" + e.status + "</td></tr>")
				+ "</table></div>";
	}

	/** The scan type (and problem code) GDEX shows as each status */
	private static final Map<String, String[]> GDEX_TYPES = Map.of("Picked up by courier", new String[] { "I", "" },
			"In transit", new String[] { "H", "" }, "Delivered to Consignee", new String[] { "pod", "00" });

	private static String gdex(List<Event> events, String number) {
		return events.isEmpty() ? "[]" : new Gson().toJson(Map.of("result", List.of(Map.of("cn", number, "customerRef", "", "listPodData",
				events.stream().map(e -> Map.of("DT_SCAN", at(e, "yyyy-MM-dd HH:mm"), "type", GDEX_TYPES.get(e.status)[0],
						"problemCode", GDEX_TYPES.get(e.status)[1], "origin", "HUB", "originDefi", e.location)).collect(Collectors.toList())))));
	}

	private static String jnt(List<Event> events, String number) {
		return "<div class='shipping-content'><div class='track-input'>" + (events.isEmpty() ? "" : at(events.get(0), "dd/MM/yyyy"))
				+ "</div></div><div class='tracking-result-box-right'>"
				+ each(events, e -> "<div class='tracking-result-box-right-inner'><div class='tracking-point-date-time'><span class='tracking-date'>"
						+ at(e, "dd MMM") + "</span></div><div class='tracking-point-date-time'>" + at(e, "HH:mm")
						+ "</div><div class='tracking-point-details'>" + e.location + "<br><span>" + e.status + "</span></div></div>")
				+ "</div>";
	}

	/** Each status line ends with its station code, which the task reads as the location. */
	private static String kangaroo(List<Event> events, String number) {
		return "<big>Consignment Note: " + number + "</big><big>Status:</big>" + each(events, e -> "<big>" + e.status + " : " + at(e, "HH:mm - dd MMMM yyyy") + "</big>");
	}

	/** KTMD's page; its script reads the StatusHistoryTable once ConsignmentNoteTracking is shown (see WebPages). */
	private static String ktmd(List<Event> events, String number) {
		return "<div id='ConsignmentNoteTracking'>Consignment Note " + number + "</div><table id='StatusHistoryTable'><tr><td colspan='4'>Status History</td></tr>"
				+ "<tr><th>No</th><th>Date</th><th>Time</th><th>Status</th></tr>"
				+ (events.isEmpty() ? "<tr><td colspan='4'>No record found</td></tr>" : each(events, e -> "<tr><td>" + (events.indexOf(e) + 1) + "</td><td>"
						+ at(e, "dd-MM-yyyy") + "</td><td>" + at(e, "hh:mm a") + "</td><td>" + e.status + "</td></tr>"))
				+ "</table>";
	}

	/** Dates without a year */
	private static String lex(List<Event> events, String number) {
		return "<h3>Tracking " + number + "</h3>" + days(events, d -> "<div class='trace__date_row'><div class='trace__date'>" + at(d, "dd MMM") + "</div><table class='trace__table'>",
				e -> "<tr class='trace__item'><td><span>" + at(e, "HH:mm") + "</span></td><td><span>" + e.status + "</span></td></tr>", "</table></div>");
	}

	private static String lwe(List<Event> events, String number) {
		return events.isEmpty() ? "<p>No record found for " + number + "</p>"
				: "<div id='collapse-" + number + "'><table><tr><th>Date</th><th>Location</th><th>Status</th></tr>"
				+ each(events, e -> "<tr><td>" + at(e, "EEE, dd MMM yyyy HH:mm:ss") + "</td><td>" + e.location + "</td><td>" + e.status + "</td></tr>")
				+ "</table></div>";
	}

	/** The history is the page's fourth table. */
	private static String nw(List<Event> events, String number) {
		return "<table><tr><td>Nationwide Express</td></tr></table><table><tr><td>Track and trace</td></tr></table><table><tr><td>CN " + number
				+ "</td></tr></table><table><tr><td>Date</td><td>Time</td><td>Location</td><td>Status</td></tr>"
				+ each(events, e -> "<tr><td>" + at(e, "dd MMM yyyy") + "</td><td>" + at(e, "HH:mm") + "</td><td>" + e.location + "</td><td>" + e.status + "</td></tr>")
				+ "</table>";
	}

	private static String posmy(List<Event> events, String number) {
		return events.isEmpty() ? "<p>No record found for " + number + "</p>"
				: "<table id='tbDetails'><tr><th>Date / Time</th><th>Process</th><th>Event</th></tr>"
				+ each(events, e -> "<tr><td>" + at(e, "dd MMM yyyy, h:mm a") + "</td><td>" + e.status + "</td><td>" + e.location + "</td></tr>")
				+ "</table>";
	}

	private static String skynet(List<Event> events, String number) {
		return "<table><tr><td>Shipment history " + number + "</td></tr>"
				+ days(events, d -> "<tr><td><div class='dateTrackDiv'>" + at(d, "dd MMM yyyy") + "</div></td></tr>",
						e -> "<tr><td class='trackTimeFont'>" + at(e, "h:mm a") + "</td><td><table><tr><td>*</td></tr></table><table><tr><td>"
								+ e.status + "</td><td>" + e.location + "</td></tr></table></td></tr>", "")
				+ "</table>";
	}

	/** Dates without a year */
	private static String tqb(List<Event> events, String number) {
		return "<table class='meisai'><tr><th>Status</th><th>Date</th><th>Time</th><th>Location</th></tr>"
				+ each(events, e -> "<tr><td>" + e.status + "</td><td>" + at(e, "MM-dd") + "</td><td>" + at(e, "HH:mm") + "</td><td>" + e.location + "</td></tr>")
				+ "</table>";
	}

	private static String tnt(List<Event> events, String number) {
		return "<table class='appTable'><tr><td>Consignment " + number + "</td></tr></table>"
				+ "<table class='appTable'><tr><th>Date</th><th>Time</th><th>Location</th><th>Status</th></tr>"
				+ each(events, e -> "<tr><td>" + at(e, "dd MMMM yyyy") + "</td><td>" + at(e, "HH:mm") + "</td><td>" + e.location + "</td><td>" + e.status + "</td></tr>")
				+ "</table>";
	}

	private static String ups(List<Event> events, String number) {
		return "<table class='dataTable'><tr><th>Location</th><th>Date</th><th>Local Time</th><th>Activity</th></tr>"
				+ each(events, e -> "<tr><td>" + e.location + "</td><td>" + at(e, "dd/MM/yyyy") + "</td><td>" + at(e, "H:mm") + "</td><td>" + e.status + "</td></tr>")
				+ "</table>";
	}
}
