package com.elderex.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for a notification.
 * 
 */
public class ElderexNotification implements Parcelable {
	/**
	 * Title for the notification.
	 */
	private String title = "ELDEREX";
	/**
	 * Short text for the notification.
	 */
	private String shortText = "New notification";
	/**
	 * Notification icon (default system drawable resource).
	 */
	private int icon = android.R.drawable.ic_dialog_map;
	/**
	 * Payload.
	 */
	private JSONObject payload;
	/**
	 * Web page.
	 */
	private String webPageUrl;
	/**
	 * Passbook.
	 */
	private String passbookUrl;
	/**
	 * Server url to notify events.
	 */
    private String serverUrl;
    /**
     * Deep Link url.
     */
    private String deepLinkUrl;
    /**
     * Big icon url.
     */
    private String bigIconUrl;

    /**
     * Empty constructor.
     */
    public ElderexNotification() {
    }

    /**
     * Default constructor.
     * @param aPayload Payload.
     * @param aWebPageUrl Web page URL.
     * @param aPassbookUrl Passbook URL.
     * @param aServerUrl Server URL.
     * @param aDeepLinkUrl Deeplink URL.
     * @param aContext Application context for checking app notification title.
     */
    public ElderexNotification(JSONObject aPayload, String aWebPageUrl, String aPassbookUrl, String aServerUrl, String aDeepLinkUrl, Context aContext) {
        // Passing "ELDEREX" as the title makes the main constructor use the application label
        // whenever a context is given.
        this("ELDEREX", aPayload, android.R.drawable.ic_dialog_map, aWebPageUrl, aPassbookUrl, aServerUrl, aDeepLinkUrl, aContext);
    }

    /**
     * Default constructor.
     * @param aTitle Title.
     * @param aPayload Payload.
     * @param anIcon Icon.
     * @param aWebPageUrl Web page URL.
     * @param aPassbookUrl Passbook URL.
     * @param aServerUrl Server URL.
     * @param aDeepLinkUrl DeepLink URL.
     */
    public ElderexNotification(String aTitle, JSONObject aPayload, int anIcon, String aWebPageUrl, String aPassbookUrl, String aServerUrl, String aDeepLinkUrl) {
        this(aTitle, aPayload, anIcon, aWebPageUrl, aPassbookUrl, aServerUrl, aDeepLinkUrl, null);
    }

    /**
     * Default constructor.
     * @param aTitle Title.
     * @param aPayload Payload.
     * @param anIcon Icon.
     * @param aWebPageUrl Web page URL.
     * @param aPassbookUrl Passbook URL.
     * @param aServerUrl Server URL.
     * @param aDeepLinkUrl DeepLink URL.
     * @param aContext Application context for checking app notification title.
     */
	public ElderexNotification(String aTitle, JSONObject aPayload, int anIcon, String aWebPageUrl, String aPassbookUrl, String aServerUrl, String aDeepLinkUrl, Context aContext) {
        // Without a real title, the application label is used when a context is given
        if ((aTitle != null && !"ELDEREX".equals(aTitle) && !aTitle.isEmpty()) || aContext == null) {
            // With no context the title is stored as given, even when it is null, empty or
            // "ELDEREX".
            this.title = aTitle;
        } else {
            // The application's label resource. For example, a title of "ELDEREX", "" or null with a
            // context becomes the app label.
            this.title = aContext.getString(aContext.getApplicationInfo().labelRes);
        }
        this.payload = aPayload;
        // The payload must not be null. The short text comes from its alertBody key, replacing the
        // default text, and is null when the key is absent.
        this.shortText = payload.optString("alertBody", null);
        // Zero falls back to the default icon resource.
        if (anIcon == 0) {
            this.icon = android.R.drawable.ic_dialog_map;
        } else {
            this.icon = anIcon;
        }
        this.webPageUrl = aWebPageUrl;
        this.passbookUrl = aPassbookUrl;
        this.serverUrl = aServerUrl;
        this.deepLinkUrl = aDeepLinkUrl;
        // Null when the payload has no bigIconUrl key.
        this.bigIconUrl = aPayload.optString("bigIconUrl", null);
    }

    /**
     * Constructor for parcelable implementation
     * @param in Parcel.
     */
    protected ElderexNotification(Parcel in) {
        // The read order must match writeToParcel field for field. Reordering either side shifts
        // every later value.
        this.title = in.readString();
        this.shortText = in.readString();
        this.icon = in.readInt();
        this.webPageUrl = in.readString();
        this.passbookUrl = in.readString();
        this.serverUrl = in.readString();
        this.deepLinkUrl = in.readString();
        this.bigIconUrl = in.readString();
        try {
            // The payload is read last, as JSON text. If it cannot be parsed, payload stays null.
            this.payload = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
	 * public methods
	 */
	
	/**
	 * The notification title.
     *
     * @return Title.
     */
	public String title(){
		return title;
	}
	
	/**
	 * Short text for the notification.
     *
     * @return Short text.
     */
	public String shortText(){
		return shortText;
	}
	
	/**
	 * Icon for the notification.
     *
     * @return Icon.
     */
	public int icon(){
		return icon;
	}
	
	/**
	 * Payload of the notification.
     *
     * @return Payload.
     */
	public JSONObject payload(){
		return payload;
    }

    /**
     * WebPage URL set in the notification.
     *
     * @return WebPage URL.
     */
    public String webPageUrl() {
        return webPageUrl;
    }

    /**
     * Passbook URL set in the notification.
     *
     * @return Passbook URL.
     */
    public String passbookUrl() {
        return passbookUrl;
    }

    /**
     * Deep Link URL set in the notification.
     *
     * @return Deep link URL.
     */
    public String deepLinkUrl() {
        return deepLinkUrl;
    }

    /**
     * Server notification URL.
     *
     * @return Notification URL.
     */
    public String serverUrl() {
        return serverUrl;
    }

    /**
     * The big icon set in the payload of the notification.
     *
     * @return Big icon.
     */
    public String bigIconUrl(){
        return bigIconUrl;
    }

    /**
     * Setter for title.
     * @param title New Title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Setter for short text.
     * @param shortText New Short Text.
     */
    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    /**
     * Setter for Icon.
     * @param icon New Icon.
     */
    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * Setter for Payload.
     * @param payload New payload.
     */
    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    /**
     * Setter for web page.
     * @param webPageUrl New web page.
     */
    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    /**
     * Setter for passbook.
     * @param passbookUrl New Passbook.
     */
    public void setPassbookUrl(String passbookUrl) {
        this.passbookUrl = passbookUrl;
    }

    /**
     * Setter for deep link.
     * @param deepLinkUrl New deep link.
     */
    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    /**
     * Setter for big icon.
     * @param bigIconUrl New big icon.
     */
    public void setBigIconUrl(String bigIconUrl) {
        this.bigIconUrl = bigIconUrl;
    }

    /* Methods for parcelable implementation */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly.
        dest.writeString(this.title);
        dest.writeString(this.shortText);
        dest.writeInt(this.icon);
        dest.writeString(this.webPageUrl);
        dest.writeString(this.passbookUrl);
        dest.writeString(this.serverUrl);
        dest.writeString(this.deepLinkUrl);
        dest.writeString(this.bigIconUrl);
        // The payload must be set before parceling. It is written last, as its JSON text.
        dest.writeString(this.payload.toString());
    }

    /**
     * Android uses this to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ElderexNotification> CREATOR = new Parcelable.Creator<ElderexNotification>() {
        public ElderexNotification createFromParcel(Parcel in) {
            return new ElderexNotification(in);
        }

        public ElderexNotification[] newArray(int size) {
            return new ElderexNotification[size];
        }
    };
}
