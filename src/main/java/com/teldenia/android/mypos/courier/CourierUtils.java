/*
 * Defines the fixed catalogue of supported couriers and a lookup by code. COURIER is built once
 * and wrapped unmodifiable, so add, remove or set on it throws UnsupportedOperationException. Its
 * order is the display order, so a new courier goes where it should appear. Every entry has a
 * distinct literal code, and getCourierByCode matches on that code. Code that holds only a code
 * string uses the lookup to get back the full Courier with its texts, URLs and colours.
 */
package com.teldenia.android.mypos.courier;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The supported couriers, in the order the spinner and the outlet list show them.
 */
public class CourierUtils {

    /**
     * Each url is in the form the courier's task uses: "<CODE>" is replaced by the tracking code,
     * GDEX appends the code, and the POST tasks and KTMD use the address as it is.
     */
    public static final List<Courier> COURIER = Collections.unmodifiableList(Arrays.asList(
            new Courier("ABX", "ABX", "ABX Express",
                    "http://abxexpress.com.my/shipment-tracking/?tno=<CODE>",
                    "https://abxexpress.com.my/", "#CDDC39", "#000000"),
            new Courier("AIRPAK", "Airpak", "Airpak Express",
                    "http://tracking.frontierforce.com/TrackingHandler.ashx",
                    "https://tracking.frontierforce.com/tracking.aspx?stid=airpak", "#64DD17", "#000000"),
            new Courier("CITYLINK", "City-Link", "City-Link Express",
                    "http://www.citylinkexpress.com/MY/ShipmentTrack.aspx",
                    "https://www.citylinkexpress.com/", "#1565C0", "#FFFFFF"),
            new Courier("COMONE", "Com1", "Com1 Express",
                    "http://www.com1express.net/web/trackWaybill.action",
                    "https://www.com1express.net/", "#546E7A", "#FFFFFF"),
            new Courier("DEX", "DHL eCommerce", "DHL eCommerce (DEX)",
                    "http://ecommerceportal.dhl.com/ecommerce/track/?ref=<CODE>",
                    "https://ecommerceportal.dhl.com/", "#37474F", "#FFCC00"),
            new Courier("DHL", "DHL", "DHL Express",
                    "http://www.dhl.com.my/shipmentTracking?AWB=<CODE>&countryCode=my&languageCode=en",
                    "https://www.dhl.com.my/", "#FFCC00", "#000000"),
            new Courier("DPE", "DPE", "DPE Express",
                    "http://www.dpe.net.cn/Tracking.php",
                    "https://www.dpe.net.cn/", "#00838F", "#FFFFFF"),
            new Courier("FEDEX", "FedEx", "FedEx Express",
                    "http://www.fedex.com/apps/fedextrack/?tracknumbers=<CODE>",
                    "https://www.fedex.com/", "#4D148C", "#FFFFFF"),
            new Courier("FREIGHTMARK", "Freightmark", "Freightmark Express",
                    "http://www.freightmark.com.my/track_trace.php?cnno=<CODE>",
                    "https://www.freightmark.com.my/", "#00B8D4", "#000000"),
            new Courier("GDEX", "GDEX", "GD Express (GDEX)",
                    "http://web3.gdexpress.com/official/json/etracking.php?cn=",
                    "https://www.gdexpress.com/", "#1B5E20", "#FFEB3B"),
            new Courier("JNT", "J&T", "J&T Express",
                    "http://www.jtexpress.my/track.php?awbs=<CODE>",
                    "https://www.jtexpress.my/", "#D50000", "#FFFFFF"),
            new Courier("KANGAROO", "Kangaroo", "Kangaroo Worldwide Express",
                    "http://www.kangaroo.com.my/trackstatus.asp",
                    "https://www.kangaroo.com.my/", "#8D6E63", "#FFFFFF"),
            new Courier("KTMD", "KTMD", "KTM Distribution",
                    "http://www.ktmd.com.my/cn_tracking.php",
                    "https://www.ktmd.com.my/", "#880E4F", "#FFFFFF"),
            new Courier("LEX", "LEX", "Lazada Express (LEX)",
                    "http://tracker.lel.asia/tracker?trackingNumber=<CODE>&lang=en-US",
                    "https://www.lazada.com.my/", "#0F146D", "#FFFFFF"),
            new Courier("LWE", "LWE", "LWE Express",
                    "http://www.lwe.com.my/tracking/track",
                    "https://www.lwe.com.my/", "#827717", "#FFFFFF"),
            new Courier("NINJAVAN", "Ninja Van", "Ninja Van",
                    "http://www.ninjavan.co/en-my/tracking?id=<CODE>",
                    "https://www.ninjavan.co/en-my", "#C62828", "#FFFFFF"),
            new Courier("NW", "Nationwide", "Nationwide Express",
                    "http://www.nationwide2u.com/v2/cgi-bin/trackbe.cfm?cn=<CODE>",
                    "https://www.nationwide2u.com/", "#00C853", "#000000"),
            new Courier("POSMY", "Pos Malaysia", "Pos Malaysia (Pos Laju)",
                    "http://track.pos.com.my/postal-services/quick-access/?track-trace",
                    "https://www.pos.com.my/", "#F06292", "#000000"),
            new Courier("SKYNET", "SkyNet", "SkyNet Worldwide Express",
                    "http://www.skynet.com.my/track/consignment",
                    "https://www.skynet.com.my/", "#D81B60", "#FFFFFF"),
            new Courier("TQB", "Ta-Q-Bin", "Ta-Q-Bin (Yamato)",
                    "http://etrace.9625taqbin.com/gli_trace/GDXTX010S10Action_doSearch.action",
                    "https://etrace.9625taqbin.com/", "#FFF176", "#000000"),
            new Courier("TNT", "TNT", "TNT Express",
                    "http://www.tnt.com/webtracker/tracker.do",
                    "https://www.tnt.com/", "#FF6D00", "#000000"),
            new Courier("UPS", "UPS", "UPS (United Parcel Service)",
                    "http://wwwapps.ups.com/WebTracking/processInputRequest?tracknum=<CODE>",
                    "https://www.ups.com/", "#351C15", "#FFB500")));

    /**
     * Returns the courier with the given code, or null when no courier has it.
     */
    public static Courier getCourierByCode(String code) {
        // A linear scan over the 22 entries in list order. The list is small and fixed, so no map
        // is kept. The first match wins, and since each code appears once the result does not
        // depend on the order.
        for (Courier courier : COURIER) {
            // The comparison runs on the courier's own code, which is never null, so a null
            // argument fails every match instead of throwing. Matching is exact and
            // case-sensitive: "DHL" finds DHL Express, while "dhl" or " DHL" finds nothing.
            if (courier.getCode().equals(code)) {
                // Returns the shared Courier instance from the list, not a copy, so all callers
                // see the same object; its fields are final.
                return courier;
            }
        }
        // Reached for a null code, an unknown code or one with different casing. Callers must
        // check for null before they use the result, for example for a stored code that no courier
        // in the list has.
        return null;
    }
}
