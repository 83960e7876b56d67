/*
 * Looks up a CitiLink consignment by POSTing no and type=consignment to the courier URL, then
 * scrapes the HTML reply with Jsoup. In each MainTable, the last row of its tbody holds a nested
 * table whose rows either carry a date (first cell has bgcolor) or wrap another table of status,
 * time and location rows. Each event takes the date of the latest date row before it, so page
 * order decides which date an event gets. Rows are numbered from 1 across all tables.
 */
package com.teldenia.android.mypos.task.courier;

import android.content.Context;
import android.util.Log;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;
import com.teldenia.android.mypos.task.RestTask;
import com.teldenia.android.mypos.utils.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Posts a CitiLink consignment query and parses the HTML result table.
 */
public class CitiLinkTask extends RestTask {
    private static final String TAG = CitiLinkTask.class.getName();


    public CitiLinkTask(Context context, TrackingBean param) {
        super(context, param);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("no", mTrackingCode));
            parameters.add(new BasicNameValuePair("type", "consignment"));

            // No extra headers are set; the request carries only the form body.
            HttpPost postRequest = new HttpPost(new URI(mCourier.getUrl()));
            postRequest.setEntity(new UrlEncodedFormEntity(parameters));

            request = postRequest;
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        }
        return request;
    }

    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {

        int count = 1;
        ArrayList<TrackingResult> resultList = new ArrayList<TrackingResult>();

        try {
            Document doc = Jsoup.parse(response);
            // Matches tables whose id attribute equals MainTable; with none, the loop is skipped
            // and an empty list is returned.
            Elements nodes = doc.select("table[id=MainTable]");

            Iterator<Element> itr = nodes.iterator();
            // Kept outside both loops, so a date carries over to later rows and even to later
            // MainTables; events before any date row get a null date.
            String statusDate = null;
            String date = null;
            while(itr.hasNext()) {
                Element trackingTable = itr.next();
                Element trackingTbody = trackingTable.select("tbody").first();
                // Only the last row of the outer table body is read for checkpoint data.
                Element infoRow = trackingTbody.children().last();
                Element infoTable = infoRow.select("table").first();

                Element infoTableTbody = infoTable.select("tbody").first();
                Elements trList = infoTableTbody.children();
                for (Element tr : trList) {
                	Elements tdList = tr.select("td");
                	// select searches descendants, so this count and the get indices below include
                	// cells of nested tables, in document order; rows with fewer than two cells
                	// are skipped.
                	if( tdList.size() > 1){
                		// rows with a bgcolor cell carry the date for the rows that follow
                		if(tr.select("td").get(0).hasAttr("bgcolor") ){
		    	    		statusDate = tr.select("td").get(1).text();
		    	    		// The date cell must fit EEEE, MMMM dd, yyyy, for example Monday,
		    	    		// March 02, 2020; a failure here aborts the whole result.
		    	    		date = DateUtil.formatDBDate(DateUtil.parseDate(statusDate, "EEEE, MMMM dd, yyyy"));
                		} else {
        			    	Element tdTable2 = tr.select("td").get(1);
        			    	Element infoTable2 = tdTable2.select("table").first();
        	                for (Element row : infoTable2.select("tr")) {
        	        	    	// Inner rows need three cells, status, time and location; a
        	        	    	// two-cell row passes this check but get(2) then throws, ending in
        	        	    	// TrackingException.
        	        	    	if(row.select("td").size() > 1){
        	                    	Elements tds = row.select("td");
        	                    	String status = tds.get(0).text();
        	                    	String statusTime = tds.get(1).text();
        	                    	String statusLocation = tds.get(2).text();
        	        	    		
        	        	    		String time = DateUtil.convert12HTo24Hour(statusTime);
        	        	    		
                                    TrackingResult trackingResult = new TrackingResult(
                                            null,
                                            mTrackingCode,
                                            mCourier.getCode(),
                                            status,
                                            date,
                                            time,
                                            statusLocation,
                                            count);
                                    
                                    resultList.add(trackingResult);
            
                                    count++;
        	        	    	}
        	                }
                		}
                	}
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }

        return resultList;
    }
}
