/*
 * Builds every screen of a remote-friendly streaming client on top of MainActivity: the playlist
 * manager, the home dashboard, the catalog browser, player hooks and settings. Each screen method
 * first calls begin, which throws away the previous view tree and builds a fresh root; the method
 * then adds its own views and sets activity.backAction so Back returns to the parent screen. Saved
 * playlists live in shared preferences as one AES-GCM encrypted JSON array. Connecting a playlist
 * fills sid, base, user and pass, plus a scope hash that prefixes the per-playlist preferences
 * (favorites, locks, groups, history, resume points) and clears the in-memory catalog caches when
 * it changes. Catalogs load in the background through activity.task, from provider API calls or a
 * parsed M3U, are cached per kind, and are drawn by buildBrowser and renderItems through the
 * filters in visible(), while protected actions pass through gate.
 */
package com.pelteno.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Holds the screen state for one activity and reaches back into it for preferences, networking,
 * playback and shared views.
 */
final class ReferenceUi {
    final MainActivity activity;
    ReferenceUi(MainActivity activity) { this.activity = activity; }

    int dp(int value) { return activity.dp(value); }
    /**
     * sid, label, base, user and pass are the connection set by openContext. scope stays "guest"
     * until a playlist is opened. kind is "live", "vod" or "series". category "All" means no
     * category filter, and special picks a browser mode: "recent", "favorite", "locked",
     * "group:<name>", or empty for none.
     */
    String sid = "", label = "", base = "", user = "", pass = "", scope = "guest",
            kind = "live", category = "All", query = "", special = "", playingKind = "",
            playingId = "", userNameDraft = "";
    /**
     * When true, both the category rail and the "All" item list keep only names that contain one
     * of the sport words.
     */
    boolean sports = false;
    /**
     * Zero-based page index for the grid view, which shows 40 items per page; any filter or search
     * change resets it to 0.
     */
    int page = 0;
    /**
     * JSON of the connected playlist; null until connect runs, which makes settings go back to the
     * playlist screen instead of home.
     */
    JSONObject account;
    /**
     * unlockedUntil is an elapsedRealtime deadline that lets gate skip the password prompt;
     * lastPositionSave limits resume saves to one every 5 s; pendingResume is a millisecond
     * position that onPlaying seeks to once.
     */
    long catalogTime = 0, unlockedUntil = 0, lastPositionSave = 0, pendingResume = 0;
    /**
     * Categories and items for the kind currently shown in the browser, swapped whenever a catalog
     * loads or comes from the cache.
     */
    JSONArray cats = new JSONArray(), catalog = new JSONArray();
    /**
     * Keyed by kind ("live", "vod", "series"); cleared by reload and whenever openContext moves to
     * a different scope.
     */
    final Map<String, JSONArray> catCache = new HashMap<>(), itemCache = new HashMap<>();
    /**
     * Wall-clock millisecond time each kind was loaded, compared with the "automatic" refresh
     * limit in loadCatalog.
     */
    final Map<String, Long> cacheTime = new HashMap<>();
    /**
     * Last item launched; catch-up, the preview Favorite button and the player favorite and lock
     * actions all work on it.
     */
    MainActivity.Item selected;
    /**
     * Preview frame in the live layout that embedded playback draws into; renderItems replaces it
     * on every render.
     */
    FrameLayout preview;
    /**
     * content stays null while no browser is on screen, and renderItems returns early in that
     * case.
     */
    LinearLayout body, side, content;
    LinearLayout browserRoot;
    EditText search;
    /**
     * Header row from the latest begin call, kept so tabs can hide it in browser screens.
     */
    View pageHeader;
    /**
     * Tells choice whether a saved option should rebuild the settings grid or re-render the
     * browser items.
     */
    boolean inSettings = false;

    /**
     * Per-playlist preference name. For example, scope "ab12" and name "favorite_live" give
     * "glass_ab12_favorite_live". pref and put below use global names that every playlist shares.
     */
    String key(String name) { return "glass_" + scope + '_' + name; }
    String pref(String name, String fallback) { return activity.prefs.getString("glass_" + name, fallback); }
    void put(String name, String value) { activity.prefs.edit().putString("glass_" + name, value).apply(); }
    /**
     * Returns the SHA-256 of the UTF-8 input as 64 lowercase hex characters. Callers cut prefixes
     * from it: 20 characters for the scope, 12 for M3U category ids and 24 for M3U item ids. Any
     * failure is rethrown unchecked.
     */
    static String hash(String input) {
        try { StringBuilder b = new StringBuilder();
            // Masking with 255 makes negative bytes format as two hex digits, for example byte -1
            // becomes "ff" rather than a sign-extended value.
            for (byte x : MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8")))
                b.append(String.format(Locale.US,"%02x",x&255)); return b.toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Shared card and button background. The focused variant is brighter and gets a stronger
     * outline, and most focusable views swap it in from a focus listener so remote navigation
     * shows where focus is.
     */
    GradientDrawable glass(boolean focus) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{focus ? 0xff892cce : 0xff22212e, focus ? 0xff44207c : 0xe6080712});
        d.setCornerRadius(dp(10)); d.setStroke(dp(1), focus ? 0xffbb64ff : 0xff45404f); return d;
    }
    /**
     * Styled label with the font padding removed and 2dp above and below, so dense rows line up.
     */
    TextView txt(String s, int sp, int color) {
        TextView t = activity.text(s, sp, color); t.setPadding(0, dp(2), 0, dp(2));
        t.setIncludeFontPadding(false); t.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); return t;
    }
    /**
     * Compact focusable button whose background follows focus. Its default params can be replaced
     * when the button is added with explicit params, as most grids here do.
     */
    Button btn(String s, Runnable r) {
        Button b = new Button(activity); b.setAllCaps(false); b.setText(s); b.setTextSize(12);
        b.setTextColor(Color.WHITE); b.setMinHeight(0); b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setIncludeFontPadding(false); b.setBackground(glass(false)); b.setFocusable(true);
        b.setPadding(dp(7), dp(3), dp(7), dp(3));
        b.setOnFocusChangeListener((v, has) -> v.setBackground(glass(has)));
        b.setOnClickListener(v -> r.run());
        // Buttons are full width and 36dp tall unless a caller replaces the params.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(36));
        p.setMargins(dp(2), dp(2), dp(2), dp(2)); b.setLayoutParams(p); return b;
    }
    /**
     * Focusable card with a UiIcon above the labels when vertical or beside them when horizontal.
     * The title is 11sp when there is no subtitle, otherwise 15sp horizontal or 18sp vertical, so
     * the small home tiles get 11sp and the Live tile 18sp.
     */
    View tile(String icon, String title, String subtitle, int iconDp, boolean horizontal, Runnable r) {
        LinearLayout card = new LinearLayout(activity); card.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER); card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(glass(false)); card.setFocusable(true);
        card.setOnFocusChangeListener((v,h)->v.setBackground(glass(h)));
        card.setOnClickListener(v->r.run());
        ImageView iv = new ImageView(activity); iv.setImageDrawable(new UiIcon(icon, dp(iconDp), 0xffaa73ed));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(iconDp), dp(iconDp));
        // The gap between icon and labels goes on the right of the icon in a horizontal tile and
        // below it in a vertical one.
        ip.setMargins(0,0, horizontal ? dp(12) : 0, horizontal ? 0 : dp(9)); card.addView(iv, ip);
        LinearLayout labels = col(); labels.setGravity(horizontal ? Gravity.LEFT : Gravity.CENTER);
        TextView tv = txt(title, subtitle.isEmpty()?11:horizontal?15:18, Color.WHITE);
        tv.setGravity(horizontal?Gravity.LEFT:Gravity.CENTER); labels.addView(tv);
        if (!subtitle.isEmpty()) { TextView sv = txt(subtitle, 10, 0xffb1aaba); sv.setGravity(horizontal?Gravity.LEFT:Gravity.CENTER); labels.addView(sv); }
        card.addView(labels); return card;
    }
    LinearLayout col() { LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL); return c; }
    LinearLayout row() { LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    ScrollView railScroll(LinearLayout content) { ScrollView s = new ScrollView(activity); s.addView(content); return s; }

    /**
     * Starts every screen. It bumps the activity revision, stops playback, records the language
     * and branding used for this render, resets the theme colors, builds a new root with a header,
     * a hidden status line and an ad slot, then sets it as the content view and applies display
     * settings. Fields that point at views from the previous screen keep their values until the
     * next screen reassigns them.
     */
    void begin(String title) {
        activity.revision++; activity.stopPlayer(); activity.renderLanguage = activity.language(); activity.renderBrand = activity.brandingFingerprint();
        activity.BG = 0xff07060b; activity.PANEL = 0xff18151f; activity.WHITE = Color.WHITE;
        activity.MUTED = 0xffb7b1bf; activity.ACCENT = 0xffad78e9;
        activity.root = col(); activity.root.setPadding(dp(14), dp(7), dp(14), dp(7));
        activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{0xff07050b, 0xff100b18, 0xff040405}));
        LinearLayout header=row();
        ImageButton back=new ImageButton(activity); back.setImageDrawable(new UiIcon("back", dp(18), Color.WHITE));
        back.setBackgroundColor(Color.TRANSPARENT); back.setPadding(dp(5), dp(5), dp(5), dp(5));
        back.setContentDescription("Back");
        // The header arrow calls onBackPressed, so it takes the same route as the hardware Back
        // key.
        back.setOnClickListener(view->activity.onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(30), dp(28)));
        TextView h=txt(title,13,activity.WHITE);
        // The header is kept in pageHeader so tabs can hide it on browser screens and leave room
        // for the tab row.
        h.setGravity(Gravity.CENTER); header.addView(h,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView brand = txt("RAY STREAMING", 12, 0xffc09ada); brand.setLetterSpacing(.08f); header.addView(brand); activity.root.addView(header,new LinearLayout.LayoutParams(MATCH_PARENT,dp(30))); pageHeader=header;
        activity.status = txt("", 11, activity.MUTED); activity.status.setVisibility(View.GONE);
        activity.root.addView(activity.status); activity.brandTitle = null; activity.brandLogo = null; activity.deviceLabel = null;
        activity.adSlot = col(); activity.root.addView(activity.adSlot); activity.setContentView(activity.root);
        activity.applyDisplay();
    }
    /**
     * Builds a key from at most the first 8 characters of the device id, upper-cased with a
     * prefix; an id "a1b2c3d4e5" gives "RAY-A1B2C3D4", and a shorter id is used whole.
     */
    String deviceKey() { return "RAY-" + activity.deviceId.substring(0, Math.min(8, activity.deviceId.length())).toUpperCase(Locale.US); }
    /**
     * Side rail shown on the playlist, add-playlist and home screens, with VPN, MAC, device key
     * and support.
     */
    void identity(LinearLayout rail) {
        TextView logo = txt("RAY\nSTREAMING", 21, 0xffb75dff); rail.addView(logo);
        rail.addView(btn("♧  Connect VPN", () -> activity.showVpn()));
        rail.addView(txt("Mac Address",12,activity.MUTED)); rail.addView(txt(activity.mac,12,0xffb866ed));
        rail.addView(txt("Device Key",12,activity.MUTED)); rail.addView(txt(deviceKey(),12,0xffb866ed));
        rail.addView(btn("Support", () -> activity.showSupport()));
    }

    /**
     * Returns the saved playlists. The stored blob is "<base64 IV>.<base64 ciphertext>" produced
     * by storeAccounts. When no blob exists yet, an older single saved login is moved into a
     * one-item list with a new id, stored encrypted and returned. Any decrypt or parse failure
     * shows a toast and returns an empty array.
     */
    JSONArray accounts() {
        try {
            String blob = activity.prefs.getString("encrypted_accounts", "");
            if (blob.isEmpty()) {
                JSONArray migrated=new JSONArray();
                if (activity.savedLogin != null) {
                    // The old login is copied through toString, so adding id, name and type leaves
                    // activity.savedLogin as it was.
                    JSONObject old=new JSONObject(activity.savedLogin.toString());
                    old.put("id",UUID.randomUUID().toString()).put("name",old.optString("username")).put("type","xtream");
                    migrated.put(old); storeAccounts(migrated); return migrated;
                }
                return migrated;
            }
            // The base64 alphabet used here has no dots, so the first dot always separates the IV
            // from the ciphertext.
            String[] p=blob.split("\\.");
            Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
            // GCM with a 128-bit tag; a wrong key or a changed blob fails doFinal and ends in the
            // catch below.
            cipher.init(Cipher.DECRYPT_MODE,activity.credentialKey(),new GCMParameterSpec(128,Base64.decode(p[0],Base64.NO_WRAP)));
            return new JSONArray(new String(cipher.doFinal(Base64.decode(p[1],Base64.NO_WRAP)),"UTF-8"));
        } catch(Exception e){ activity.toast("Saved playlists could not be decrypted on this installation."); return new JSONArray(); }
    }
    /**
     * Encrypts the whole array and writes it with commit, so the boolean reports whether the write
     * really finished; callers only refresh or connect when it returns true.
     */
    boolean storeAccounts(JSONArray values) {
        try {
            // Initialising without parameters lets the cipher create a fresh IV for each save,
            // which is then read back with getIV and stored in front of the ciphertext.
            Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(Cipher.ENCRYPT_MODE,activity.credentialKey());
            String encoded=Base64.encodeToString(cipher.getIV(),Base64.NO_WRAP)+"."+Base64.encodeToString(cipher.doFinal(values.toString().getBytes("UTF-8")),Base64.NO_WRAP);
            return activity.prefs.edit().putString("encrypted_accounts", encoded).commit();
        } catch(Exception e){ activity.toast("Playlist could not be saved securely. No password was stored in plain text."); return false; }
    }
    /**
     * Called after a login succeeds. It copies the account, adds a new id, display name, type,
     * base URL, provider name and expiry, and rewrites the list with any matching entry removed,
     * then connects once the store succeeds. While adding, an entry matches on service_id plus
     * username; while editing, on the edited id.
     */
    void saveSelf(JSONObject account, JSONObject serverInfo, JSONObject userInfo) throws Exception {
        JSONArray all=accounts(); JSONObject acc=new JSONObject(account.toString());
        // The name typed in the form wins; an empty draft falls back to the username.
        acc.put("id",UUID.randomUUID().toString()).put("name",userNameDraft.isEmpty()?account.optString("username"):userNameDraft).put("type","xtream")
                .put("base_url",serverInfo.optString("base_url")).put("provider_name",serverInfo.optString("name")).put("expiry",userInfo.optString("exp_date",""));
        JSONArray kept=new JSONArray();
        // Example: adding user "bob" on service "s1" while "bob"/"s1" is already saved drops the
        // old entry, so re-adding a login never duplicates it.
        for(int i=0;i<all.length();i++){ JSONObject existing=all.optJSONObject(i); if(existing!=null && !(editingId.isEmpty()?(existing.optString("service_id").equals(acc.optString("service_id"))&&existing.optString("username").equals(acc.optString("username"))):editingId.equals(existing.optString("id")))) kept.put(existing); }
        kept.put(acc);
        // editingId and the managed id are cleared only when the save worked, so a failed save
        // keeps the edit target.
        if(storeAccounts(kept)) { editingId=""; activity.activeManagedId=""; connect(acc,false); }
    }
    // Playlist manager and editor.
    String editingId = "";
    /**
     * Playlist screen (screen 1): the identity rail on the left and a three-wide grid on the right
     * listing saved playlists, then dashboard-assigned ones from the config, then an Add tile.
     * Back from this screen asks whether to exit.
     */
    void playlists() {
        inSettings=false; activity.screen=1; activity.activeManagedId=""; begin("Playlist");
        LinearLayout layout=row(); LinearLayout rail=col(); identity(rail);
        layout.addView(railScroll(rail), new LinearLayout.LayoutParams(dp(190),MATCH_PARENT));
        ScrollView scroller=new ScrollView(activity); LinearLayout grid=col(); scroller.addView(grid); layout.addView(scroller,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        activity.root.addView(layout,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); JSONArray all=accounts();
        // The config may have no "playlists" array; the loop below skips a null source.
        JSONArray managed=activity.config.optJSONArray("playlists"); int index=0; LinearLayout current=null;
        for(JSONArray source:new JSONArray[]{all,managed}) {
            if(source==null) continue;
            for(int i=0;i<source.length();i++){
                JSONObject item=source.optJSONObject(i); if(item==null)continue;
                // index runs across both sources, so assigned playlists keep filling the row the
                // saved ones left; 2 saved and 2 assigned give rows [s, s, a] and [a, Add].
                if(index%3==0){current=row(); grid.addView(current);} boolean dash=source==managed;
                String subtitle=dash?"Managed by dashboard":item.optString("provider_name",item.optString("type","Playlist"));
                current.addView(btn(item.optString("name",item.optString("username","Playlist"))+"\n"+subtitle+"\n"+(dash?"Assigned":"Saved"),()->playlistActions(item,dash)),new LinearLayout.LayoutParams(0,dp(110),1)); index++;
            }
        }
        // When the count is a multiple of three, including zero, a new row is started; this also
        // gives current a value when nothing was listed.
        if(index%3==0){current=row(); grid.addView(current);} current.addView(btn("＋\nAdd Playlist",()->addPlaylist(null)),new LinearLayout.LayoutParams(0,dp(110),1));
        grid.addView(btn("Refresh playlists",()->activity.sync(true)));
        grid.addView(btn("Server setup / About",()->activity.serverSetup()));
        TextView notice=txt("Ray Streaming is a media player and does not include any content or subscriptions.",12,activity.MUTED); notice.setGravity(Gravity.CENTER); grid.addView(notice);
        activity.backAction=()->exit();
    }
    /**
     * Choice 0 connects either kind of playlist. Edit and Delete on a dashboard-assigned playlist
     * only show a notice with the device MAC, since those entries come from the config and not
     * from local storage.
     */
    void playlistActions(JSONObject item, boolean dash) {
        new AlertDialog.Builder(activity).setTitle(item.optString("name",item.optString("username","Playlist")))
                .setItems(new String[]{"Connect","Edit","Delete"},(d,w)->{
                    if(w==0) connect(item,dash); else {
                        // Edit opens the M3U dialog or the login form by type. Delete rewrites the
                        // saved list without the entry that has this id and redraws only after the
                        // store succeeds.
                        if(dash) new AlertDialog.Builder(activity).setTitle("Dashboard-managed playlist").setMessage("Edit or remove this playlist in your dashboard. Device MAC: "+activity.mac).setPositiveButton("OK",null).show();
                        else if(w==1) { if(item.optString("type").equals("m3u")) m3uForm(item); else addPlaylist(item); }
                        else new AlertDialog.Builder(activity).setTitle("Delete saved playlist?").setMessage("This removes the local saved login only.").setPositiveButton("Delete",(x,y)->{ JSONArray old=accounts(),next=new JSONArray(); for(int i=0;i<old.length();i++){ JSONObject saved=old.optJSONObject(i); if(saved!=null&&!saved.optString("id").equals(item.optString("id"))) next.put(saved);} if(storeAccounts(next)) playlists(); }).setNegativeButton("Cancel",null).show();
                    }
                }).setNegativeButton("Cancel",null).show();
    }
    /**
     * Adds a muted label and a 42dp single-line field to parent and returns the field; the
     * password variation masks the typed text.
     */
    EditText input(LinearLayout parent, String label, String value, boolean password) {
        parent.addView(txt(label,12,activity.MUTED)); EditText edit=new EditText(activity); edit.setSingleLine(true); edit.setText(value);
        edit.setTextColor(Color.WHITE); edit.setHintTextColor(activity.MUTED); edit.setInputType(password?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT);
        edit.setBackground(glass(false)); edit.setPadding(dp(10),dp(6),dp(10),dp(6)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,dp(42));
        parent.addView(edit,params); return edit;
    }
    /**
     * Login form (screen 7). editingId is taken from existing so saveSelf later replaces that
     * entry. The spinner and the username and password fields are stored on the activity, whose
     * login reads them.
     */
    void addPlaylist(JSONObject existing) {
        inSettings=false; activity.screen=7; begin("ADD PLAYLIST"); editingId=existing==null?"":existing.optString("id");
        LinearLayout layout=row(); LinearLayout rail=col(); identity(rail);
        layout.addView(railScroll(rail), new LinearLayout.LayoutParams(dp(190),MATCH_PARENT));
        ScrollView scroller=new ScrollView(activity); LinearLayout form=col(); form.setPadding(dp(16),dp(10),dp(10),dp(10)); scroller.addView(form);
        layout.addView(scroller,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); activity.root.addView(layout,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        form.addView(txt("Mac Address                                           "+activity.mac,13,Color.WHITE));
        EditText name=input(form,"Playlist name",existing==null?"":existing.optString("name"),false);
        form.addView(txt("Service",12,activity.MUTED)); activity.serviceSpinner=new Spinner(activity); activity.serviceSpinner.setBackgroundColor(0xffe3dceb); form.addView(activity.serviceSpinner,new LinearLayout.LayoutParams(MATCH_PARENT,dp(42)));
        // For an edit, the saved service id is handed to the activity before updateServices is
        // called.
        if(existing!=null)activity.selectedServiceId=existing.optString("service_id"); activity.updateServices();
        activity.username=input(form,"Username",existing==null?"":existing.optString("username"),false); activity.password=input(form,"Password",existing==null?"":existing.optString("password"),true);
        // The playlist name is read when the button is pressed, so saveSelf sees exactly what was
        // typed at that moment.
        form.addView(btn("ADD PLAYLIST",()->{userNameDraft=name.getText().toString().trim(); activity.login();}));
        form.addView(btn("Add M3U URL instead",()->m3uForm(existing)));
        form.addView(txt("Services are supplied by your administrator. Use the dashboard to update server URLs centrally.",12,activity.MUTED));
        // saveSelf uses login's current draft name when available.
        activity.backAction=()->playlists();
    }
    /**
     * M3U add or edit dialog. The Save listener is attached in onShow, replacing the default one,
     * so a bad URL shows an error while the dialog stays open.
     */
    void m3uForm(JSONObject existing){
        LinearLayout view=col(); view.setPadding(dp(18),dp(8),dp(18),dp(8));
        EditText name=input(view,"Playlist name",existing==null?"":existing.optString("name"),false);
        EditText url=input(view,"M3U playlist URL",existing==null?"":existing.optString("url"),false);
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Add Playlist · M3U").setView(view).setPositiveButton("Save",null).setNegativeButton("Cancel",null).create();
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{
            Uri u=Uri.parse(url.getText().toString().trim()); if(!Arrays.asList("http","https").contains(u.getScheme())||u.getHost()==null)throw new Exception();
            // An edit keeps the existing id so the loop below replaces it; a new playlist gets a
            // fresh UUID.
            JSONObject acc=new JSONObject().put("id",existing==null?UUID.randomUUID().toString():existing.optString("id")).put("type","m3u").put("name",name.getText().toString().trim()).put("url",u.toString());
            // Entries with the same id are removed and the new one appended, so an edited playlist
            // moves to the end of the list.
            JSONArray all=accounts(),next=new JSONArray(); for(int i=0;i<all.length();i++){JSONObject old=all.optJSONObject(i); if(old!=null&&!old.optString("id").equals(acc.optString("id")))next.put(old);} next.put(acc);
            if(storeAccounts(next)){dialog.dismiss();playlists();}
        }catch(Exception ex){url.setError("Enter a valid HTTP or HTTPS playlist URL");}}));
        dialog.show();
    }
    /**
     * True only while connected to a dashboard-assigned playlist whose config entry, found by id,
     * now differs from the connected account in any of the six connection fields, compared as
     * strings. A missing assignment returns false.
     */
    boolean assignmentChanged(){ if(account==null||activity.activeManagedId.isEmpty())return false; JSONArray assigned=activity.config.optJSONArray("playlists"); for(int i=0;assigned!=null&&i<assigned.length();i++){JSONObject assignment=assigned.optJSONObject(i); if(assignment!=null&&activity.activeManagedId.equals(assignment.optString("id"))){for(String key:new String[]{"type","service_id","username","password","base_url","url"}) if(!assignment.optString(key).equals(account.optString(key))) return true;}} return false; }
    /**
     * Opens a playlist when the activity allows playback. An M3U uses its URL as the base with
     * empty service, user and password; other playlists use their stored service, base URL and
     * login. A managed id is recorded only for assigned playlists.
     */
    void connect(JSONObject acc, boolean managed) { if(!activity.canPlay())return; account=acc; activity.activeManagedId=managed?acc.optString("id"):""; String displaySid,displayLabel,displayBase,displayUser,displayPass; if(acc.optString("type").equals("m3u")){displaySid="";displayLabel=acc.optString("name","Playlist");displayBase=acc.optString("url");displayUser="";displayPass="";} else {displaySid=acc.optString("service_id");displayLabel=acc.optString("name",acc.optString("username","Playlist"));displayBase=acc.optString("base_url");displayUser=acc.optString("username");displayPass=acc.optString("password");} openContext(displaySid,displayLabel,displayBase,displayUser,displayPass); }
    /**
     * Scope is the first 20 hex characters of SHA-256 over "service|username", with the base URL
     * added for M3U playlists, where service and username are empty and the URL alone tells them
     * apart. A new scope clears all caches and the parental unlock window before home is drawn.
     */
    void openContext(String service,String title,String baseUrl,String username,String password){ sid=service;label=title;base=baseUrl;user=username;pass=password;String nextScope=hash(service+"|"+username+(account!=null&&account.optString("type").equals("m3u")?baseUrl:"")).substring(0,20); if(!nextScope.equals(scope)){catCache.clear();itemCache.clear();cacheTime.clear();unlockedUntil=0;} scope=nextScope; home(); }
    /**
     * Home dashboard (screen 2): top bar with VPN, expiry and clock, the identity rail, a large
     * Live tile, Movies and Series tiles, five small tiles and a footer with the playlist name and
     * today's date.
     */
    void home() {
        inSettings=false;
        activity.screen=2; begin("");
        LinearLayout top=row();top.addView(btn("VPN",()->activity.showVpn()),new LinearLayout.LayoutParams(dp(66),dp(28))); top.addView(txt("Expiry: "+expiryLabel(),11,activity.MUTED),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // Both TextClock patterns get the same value so the user's "clock" preference holds
        // whatever the system 12/24-hour setting is.
        TextClock clock=new TextClock(activity);clock.setTextColor(Color.WHITE);clock.setTextSize(18);clock.setFormat12Hour(pref("clock","24").equals("12")?"hh:mm a":"HH:mm");clock.setFormat24Hour(clock.getFormat12Hour());top.addView(clock);activity.root.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,dp(32)));
        LinearLayout panels=row(); LinearLayout left=col();left.setPadding(0,dp(18),dp(12),0); identity(left); panels.addView(railScroll(left),new LinearLayout.LayoutParams(dp(142),MATCH_PARENT));
        // One large Live tile beside a grid of Movies/Series over a row of five small tiles.
        LinearLayout mainRow=row(); LinearLayout.LayoutParams liveParams=new LinearLayout.LayoutParams(0,MATCH_PARENT,1); liveParams.setMargins(dp(3),dp(8),dp(5),dp(8));
        mainRow.addView(tile("live","Live","Watch live channels",42,false,()->browse("live",false)),liveParams);
        LinearLayout grid=col(); LinearLayout top2=row(); LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1); gp.setMargins(dp(4),dp(8),dp(4),dp(4));
        // gp is copied before the second tile so each tile keeps its own params object.
        top2.addView(tile("movies","Movies","Browse all movies",32,true,()->browse("vod",false)),gp); gp=new LinearLayout.LayoutParams(gp); top2.addView(tile("series","Series","Browse all series",32,true,()->browse("series",false)),gp); grid.addView(top2,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // ids, labels and actions are matched by index; Sports opens the live browser with the
        // sport filter on.
        LinearLayout bottom=row(); String[] ids={"settings","playlist","reload","sports","exit"}; String[] labels={"Settings","Playlist","Reload","Sports","Exit"}; Runnable[] actions={()->settings(),()->playlists(),()->reload(),()->browse("live",true),()->exit()};
        for(int i=0;i<ids.length;i++){LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1); bp.setMargins(dp(4),dp(4),dp(4),dp(8)); bottom.addView(tile(ids[i],labels[i],"",23,false,actions[i]),bp);} grid.addView(bottom,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); mainRow.addView(grid,new LinearLayout.LayoutParams(0,MATCH_PARENT,2)); panels.addView(mainRow,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); activity.root.addView(panels,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        TextView date=txt(label+"  ·  "+new SimpleDateFormat("dd MMM yyyy",Locale.getDefault()).format(new Date()),10,activity.MUTED); date.setGravity(Gravity.RIGHT); activity.root.addView(date); activity.backAction=()->playlists();
    }
    /**
     * Reads expires_at from the config; an empty value or the literal "null" shows "Unlimited",
     * otherwise "<date>T<time>Z" is shown as "<date> <time>".
     */
    String expiryLabel(){String raw=activity.config.optString("expires_at","");return raw.isEmpty()||raw.equals("null")?"Unlimited":raw.replace('T',' ').replace("Z","");}
    void exit(){new AlertDialog.Builder(activity).setTitle("Exit Ray Streaming?").setPositiveButton("Exit",(d,w)->activity.finish()).setNegativeButton("Cancel",null).show();}
    /**
     * Clears all in-memory catalogs for this playlist, starts a non-forced sync, then redraws
     * home.
     */
    void reload(){catCache.clear();itemCache.clear();cacheTime.clear();activity.sync(false);activity.toast("Playlist cache cleared. The next category selection fetches fresh provider data.");home();}
    /**
     * Loads a catalog from an M3U URL in the background, with kind copied into k for the worker. A
     * manifest URL is played directly instead. Each entry is classed by URL path ("/movie/" is
     * vod, "/series/" is series, anything else live), and entries of other kinds are dropped.
     * Category ids are hashes of the group name, and stream_id and series_id both hold a hash of
     * the entry URL, so itemId works for every kind. The original URL is kept in _m3u_url, and the
     * LinkedHashMap keeps groups in first-seen order with empty groups named "Uncategorised".
     */
    void loadM3uCatalog(){String k=kind;activity.task(()->{String raw=activity.http(account.optString("url"),null);if(PlaylistParser.isManifest(raw))return new JSONObject().put("manifest",true);LinkedHashMap<String,String> seen=new LinkedHashMap<>();JSONArray array=new JSONArray();for(PlaylistParser.Entry entry:PlaylistParser.parse(raw,account.optString("url"))){String path=Uri.parse(entry.url).getPath();String entryKind=path!=null&&path.contains("/movie/")?"vod":path!=null&&path.contains("/series/")?"series":"live";if(!entryKind.equals(k))continue;String id=hash(entry.group).substring(0,12);seen.put(id,entry.group.isEmpty()?"Uncategorised":entry.group);array.put(new JSONObject().put("name",entry.name).put("stream_id",hash(entry.url).substring(0,24)).put("series_id",hash(entry.url).substring(0,24)).put("category_id",id).put("_m3u_url",entry.url));}JSONArray categories=new JSONArray();for(Map.Entry<String,String> entry:seen.entrySet())categories.put(new JSONObject().put("category_id",entry.getKey()).put("category_name",entry.getValue()));return new JSONObject().put("categories",categories).put("items",array);},result->{JSONObject data=(JSONObject)result;if(data.optBoolean("manifest")){activity.play(label,account.optString("url"),()->home());return;}cats=data.getJSONArray("categories");catalog=data.getJSONArray("items");catCache.put(kind,cats);itemCache.put(kind,catalog);cacheTime.put(kind,System.currentTimeMillis());buildBrowser();});}
    /**
     * Replaces the header with navigation buttons and a search box. Every text change resets the
     * page and re-renders, but only once content exists.
     */
    void tabs() { if(pageHeader!=null)pageHeader.setVisibility(View.GONE); LinearLayout row=row(); String[] names={"Home","Live","Movies","Series"}; Runnable[] actions={()->home(),()->browse("live",false),()->browse("vod",false),()->browse("series",false)};
        for(int i=0;i<names.length;i++){Button b=btn(names[i],actions[i]); b.setTextSize(12); row.addView(b,new LinearLayout.LayoutParams(dp(66),dp(28)));}
        search=new EditText(activity); search.setSingleLine(true); search.setTextSize(12); search.setPadding(dp(10),0,dp(8),0); search.setTextColor(Color.WHITE); search.setHintTextColor(activity.MUTED); search.setHint("Search by title"); search.setBackground(glass(false)); row.addView(search,new LinearLayout.LayoutParams(0,dp(28),1)); activity.root.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,dp(34)));
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){query=s.toString();page=0;if(content!=null)renderItems();}public void afterTextChanged(Editable s){}});
    }
    /**
     * Entry to the browser: resets category, special mode, search and page before loading, so each
     * section opens unfiltered.
     */
    void browse(String type, boolean sport) { inSettings=false;if(!activity.canPlay())return; kind=type; sports=sport; query=""; category="All";special=""; page=0; loadCatalog(false); }
    /**
     * content is nulled before the new screen is built, so search edits or renders that fire while
     * loading draw nothing. The "automatic" preference sets how long a cached kind stays usable:
     * daily 86,400,000 ms, 2days 172,800,000 ms, everytime 0, which always fetches. With daily and
     * a cache 3 hours old, the cached lists are shown without a request.
     */
    void loadCatalog(boolean forceRefresh) {
        content=null; activity.screen=8; begin(kind.equals("live")?"Live":kind.equals("vod")?"Movies":"Series"); tabs();activity.backAction=()->home();
        long limit=pref("automatic", "everytime").equals("daily")?86400000L:pref("automatic", "everytime").equals("2days")?172800000L:0L;
        Long cached=cacheTime.get(kind); if(!forceRefresh&&limit>0&&cached!=null&&System.currentTimeMillis()-cached<limit&&catCache.containsKey(kind)&&itemCache.containsKey(kind)){cats=catCache.get(kind);catalog=itemCache.get(kind);buildBrowser();return;}
        if(account!=null&&account.optString("type").equals("m3u")){loadM3uCatalog();return;}
        // An empty latest base for this service stops loading with a message; k freezes the kind
        // for the background task.
        String resolved = activity.latestBase(sid, base); String k=kind; if(resolved.isEmpty()) { activity.message("This service has been disabled. Contact your administrator."); return; }
        activity.task(() -> {
            // Categories come from "get_<kind>_categories"; items from "get_live_streams" or
            // "get_vod_streams", or "get_series" for series. Both are fetched off the UI thread
            // and returned as a two-element array.
            JSONArray categories = new JSONArray(activity.http(activity.api(resolved,user,pass,"get_"+k+"_categories",""),null));
            JSONArray items = new JSONArray(activity.http(activity.api(resolved,user,pass,k.equals("series")?"get_series":("get_"+k+"_streams"),""),null));
            return new JSONArray().put(categories).put(items); }, data -> {
            JSONArray lists=(JSONArray)data;
            cats=lists.getJSONArray(0); catalog=lists.getJSONArray(1); catCache.put(kind,cats); itemCache.put(kind,catalog); cacheTime.put(kind,System.currentTimeMillis()); buildBrowser();
        });
    }
    /**
     * The id used for favorites, locks, groups and history: series_id for series, otherwise
     * stream_id, with "id" as the fallback.
     */
    String itemId(JSONObject item){return item.optString(kind.equals("series")?"series_id":"stream_id",item.optString("id"));}
    /**
     * set returns a fresh copy, so callers change it freely and saveSet writes a new copy under
     * the scoped key.
     */
    void saveSet(String key,Set<String> values){activity.prefs.edit().putStringSet(key(key),new HashSet<>(values)).apply();}
    Set<String> set(String key){return new HashSet<>(activity.prefs.getStringSet(key(key),Collections.emptySet()));}
    /**
     * Viewing history for one kind in the current scope, newest first; a missing or unreadable
     * value gives an empty array.
     */
    JSONArray history(String scopeKind){try{return new JSONArray(activity.prefs.getString(key("history_"+scopeKind),"[]"));}catch(Exception e){return new JSONArray();}}
    /**
     * Same rule as itemId but for a given kind, used when the playing item's kind can differ from
     * the browser's current kind.
     */
    String kindId(String historyKind,JSONObject item){return item.optString(historyKind.equals("series")?"series_id":"stream_id",item.optString("id"));}
    /**
     * Adds the item at the front of the history with a small set of fields and a watched_at time,
     * then appends older entries except earlier copies of the same id, up to 100 in all. Replaying
     * the third entry of [A, B, C] gives [C, A, B].
     */
    void record(JSONObject item){try{JSONArray old=history(kind);JSONArray next=new JSONArray();JSONObject small=new JSONObject();for(String k:new String[]{"name","stream_id","series_id","category_id","stream_icon","cover","container_extension","rating","added","last_modified","tv_archive","tv_archive_duration"})if(item.has(k))small.put(k,item.get(k));small.put("watched_at",System.currentTimeMillis());next.put(small);String id=itemId(item);for(int i=0;i<old.length()&&next.length()<100;i++){JSONObject e=old.optJSONObject(i);if(e!=null&&!kindId(kind,e).equals(id))next.put(e);}activity.prefs.edit().putString(key("history_"+kind),next.toString()).apply();}catch(Exception ignored){}}
    /**
     * Builds the browser (screen 8): a side rail with fixed filters, the visible categories and
     * user groups, and a content area that renderItems fills.
     */
    void buildBrowser() {
        activity.screen=8; body=row();
        side=col(); ScrollView sideScroll=new ScrollView(activity); sideScroll.addView(side); body.addView(sideScroll,new LinearLayout.LayoutParams(dp(140),MATCH_PARENT));
        content=col(); body.addView(content,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); activity.root.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        side.addView(btn("＋ Add Group",()->addGroup()));
        side.addView(btn(kind.equals("vod")?"Resume to Watch":"Recently Viewed",()->filter("All","recent")));
        side.addView(btn("All ("+catalog.length()+")",()->filter("All","")));
        side.addView(btn("Favorite",()->filter("All","favorite")));
        side.addView(btn("Lock",()->gate(()->filter("All","locked"))));
        Set<String> hidden=set("hidden_"+kind);
        // Hidden categories are left out of the rail. In sports mode only categories whose
        // lower-cased name matches the sport words are listed. Locked categories ask for the
        // password; a long press locks or unlocks one.
        for(int i=0;i<cats.length();i++){JSONObject c=cats.optJSONObject(i);if(c==null||hidden.contains(c.optString("category_id")))continue;String id=c.optString("category_id"),name=c.optString("category_name");if(!sports||name.toLowerCase(Locale.ROOT).matches(".*(sport|cricket|football|soccer|golf|tennis|rugby|wwe|ufc|racing).*")){Button b=btn(name,()->{if(set("locked_categories_"+kind).contains(id))gate(()->filter(id,""));else filter(id,"");});b.setOnLongClickListener(v->{gate(()->toggle("locked_categories_"+kind,id));return true;});side.addView(b);}}
        // User groups are listed in sorted order and open the "group:<name>" filter mode.
        for(String group:new TreeSet<>(set("groups")))side.addView(btn("▣ "+group,()->filter("All","group:"+group)));
        activity.backAction=()->home();
        renderItems();
    }
    /**
     * Picks a category and special mode, returns to the first page and re-renders.
     */
    void filter(String id,String mode){category=id;special=mode;page=0;renderItems();}
    /**
     * Adds a group name to the scoped "groups" set; blank names are ignored. The catalog is then
     * reloaded so the rail shows the new group, which fetches again when caching is off.
     */
    void addGroup(){LinearLayout v=col();EditText name=input(v,"Group name","",false);new AlertDialog.Builder(activity).setTitle("Add Group").setView(v).setPositiveButton("Add",(d,w)->{String value=name.getText().toString().trim();if(value.isEmpty())return;Set<String> groups=set("groups");groups.add(value);saveSet("groups",groups);loadCatalog(false);}).setNegativeButton("Cancel",null).show();}
    /**
     * Returns the items to show. The source is history for "recent", otherwise the catalog. Items
     * in hidden categories, other categories, without the search text (case-insensitive), or
     * outside the favorite, locked or group mode are dropped, and sports mode with "All" keeps
     * only sport names. Except for "recent", which stays newest first, the list is sorted by the
     * live or vod sort preference; "added" falls back to last_modified and sorts newest first.
     */
    List<JSONObject> visible(){ArrayList<JSONObject> out=new ArrayList<>();JSONArray source=special.equals("recent")?history(kind):catalog;Set<String> hidden=set("hidden_"+kind);Set<String> favorites=set("favorite_"+kind),locks=set("lock_"+kind),group=special.startsWith("group:")?set("group_"+kind+"_"+special.substring(6)):Collections.<String>emptySet();for(int i=0;i<source.length();i++){JSONObject item=source.optJSONObject(i);if(item==null||hidden.contains(item.optString("category_id"))||(!category.equals("All")&&!category.equals(item.optString("category_id")))||(!query.isEmpty()&&!item.optString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))||(special.equals("favorite")&&!favorites.contains(itemId(item)))||(special.equals("locked")&&!locks.contains(itemId(item)))||(special.startsWith("group:")&&!group.contains(itemId(item))))continue;if(sports&&category.equals("All")&&!item.optString("name").toLowerCase(Locale.ROOT).matches(".*(sport|cricket|football|soccer|golf|tennis|rugby|wwe|ufc|racing).*"))continue;out.add(item);}String mode=pref(kind.equals("live")?"live_sort":"vod_sort","default");if(!special.equals("recent")){Comparator<JSONObject>sort=null;if(mode.equals("az"))sort=(a,b)->a.optString("name").compareToIgnoreCase(b.optString("name"));else if(mode.equals("za"))sort=(a,b)->b.optString("name").compareToIgnoreCase(a.optString("name"));else if(mode.equals("added"))sort=(a,b)->Long.compare(b.optLong("added",b.optLong("last_modified")),a.optLong("added",a.optLong("last_modified")));else if(mode.equals("rating"))sort=(a,b)->Double.compare(b.optDouble("rating"),a.optDouble("rating"));if(sort!=null)Collections.sort(out,sort);}return out;}
    /**
     * Redraws the content area from visible(). If playback is on screen (screen 3), the player is
     * stopped and the screen marked as the browser again.
     */
    void renderItems(){if(content==null)return;if(activity.screen==3){activity.stopPlayer();activity.screen=8;}content.removeAllViews();List<JSONObject> items=visible();
        // Live: channel list on the left, preview with actions on the right.
        if(kind.equals("live")){
            LinearLayout split=row(); ListView list=new ListView(activity);
            list.setDivider(new ColorDrawable(0xff302b38));list.setDividerHeight(dp(1));
            // Rows are numbered from 1 in list order, for example "1   News".
            ArrayList<String> rowsList=new ArrayList<>();for(int i=0;i<items.size();i++)rowsList.add((i+1)+"   "+items.get(i).optString("name","Untitled"));
            // Each row from the stock layout is restyled into a fixed 32dp white single line,
            // including recycled rows.
            list.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_list_item_1,rowsList){public View getView(int p,View r,ViewGroup parent){TextView t=(TextView)super.getView(p,r,parent);t.setTextColor(Color.WHITE);t.setTextSize(11);t.setSingleLine(true);t.setEllipsize(TextUtils.TruncateAt.END);t.setPadding(dp(7),0,dp(7),0);t.setGravity(Gravity.CENTER_VERTICAL);t.setMinHeight(dp(32));t.setHeight(dp(32));t.setBackgroundColor(0xff1b1821);return t;}});
            split.addView(list,new LinearLayout.LayoutParams(0,MATCH_PARENT,.30f));
            // The preview frame is recreated on every render, so anything playing in the old
            // preview goes with it.
            LinearLayout previewColumn=col();previewColumn.setPadding(dp(8),dp(3),0,0);TextView selectedName=txt(selected==null?"Select a channel":selected.name,12,Color.WHITE);selectedName.setSingleLine(true);selectedName.setEllipsize(TextUtils.TruncateAt.END);previewColumn.addView(selectedName,new LinearLayout.LayoutParams(MATCH_PARENT,dp(21)));preview=new FrameLayout(activity);preview.setBackgroundColor(Color.BLACK);TextView hint=txt("Select a channel to preview",11,activity.MUTED);hint.setGravity(Gravity.CENTER);preview.addView(hint,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));previewColumn.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
            LinearLayout actionRow=row();actionRow.addView(btn("Catch Up",()->catchup()),new LinearLayout.LayoutParams(0,dp(30),1));actionRow.addView(btn("Favorite",()->{if(selected!=null)toggle("favorite_"+kind,itemId(selected.data));}),new LinearLayout.LayoutParams(0,dp(30),1));actionRow.addView(btn("Fullscreen",()->fullscreen()),new LinearLayout.LayoutParams(0,dp(30),1));previewColumn.addView(actionRow,new LinearLayout.LayoutParams(MATCH_PARENT,dp(35)));split.addView(previewColumn,new LinearLayout.LayoutParams(0,MATCH_PARENT,.70f));content.addView(split,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
            // A tap plays the channel inside the preview; a long press opens the item menu.
            list.setOnItemClickListener((p,view,i,id)->{selectedName.setText(items.get(i).optString("name","Untitled"));select(items.get(i),true);});list.setOnItemLongClickListener((p,view,i,id)->{itemOptions(items.get(i));return true;});
        }else{
            // The Order button in the grid edits the vod_sort preference.
            LinearLayout top=row();top.addView(txt((category.equals("All")?"All":category)+" ("+items.size()+")",11,activity.MUTED),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));top.addView(btn("Order",()->sortDialog("vod_sort")),new LinearLayout.LayoutParams(dp(85),dp(26)));content.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,dp(30)));
            // Columns: 1 for the list layout, 3 for mobile, 5 for TV; posters only load with more
            // than one column. Each page shows indices page*40 up to min(size, (page+1)*40). With
            // 95 items on page 2 it shows 80–94, reads "Page 3 / 3" and has no Next button.
            ScrollView scroll=new ScrollView(activity);LinearLayout grid=col();scroll.addView(grid);int columns=pref("layout","grid").equals("list")?1:pref("device","tv").equals("mobile")?3:5;int end=Math.min(items.size(),(page+1)*40);LinearLayout rowView=null;for(int i=page*40;i<end;i++){if((i-page*40)%columns==0){rowView=row();grid.addView(rowView);}JSONObject item=items.get(i);LinearLayout card=col();card.setPadding(dp(3),dp(3),dp(3),dp(3));card.setBackground(glass(false));String url=item.optString("stream_icon",item.optString("cover",""));if(columns>1){ImageView image=new ImageView(activity);image.setScaleType(ImageView.ScaleType.CENTER_CROP);card.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,dp(105)));if(!url.isEmpty())activity.picture(url,image);}TextView textItem=txt(item.optString("name","Untitled")+(set("favorite_"+kind).contains(itemId(item))?"  ♥":""),11,Color.WHITE);textItem.setMaxLines(2);card.addView(textItem);card.addView(txt("★ "+item.optString("rating","—"),9,0xffbd91e5));card.setFocusable(true);card.setOnFocusChangeListener((v,has)->v.setBackground(glass(has)));card.setOnClickListener(v->select(item,false));card.setOnLongClickListener(v->{itemOptions(item);return true;});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);p.setMargins(dp(3),dp(3),dp(3),dp(3));rowView.addView(card,p);}content.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));LinearLayout pager=row();if(page>0)pager.addView(btn("Previous",()->{page--;renderItems();}),new LinearLayout.LayoutParams(0,dp(28),1));pager.addView(txt("Page "+(page+1)+" / "+Math.max(1,(items.size()+39)/40),10,activity.MUTED));if(end<items.size())pager.addView(btn("Next",()->{page++;renderItems();}),new LinearLayout.LayoutParams(0,dp(28),1));content.addView(pager,new LinearLayout.LayoutParams(MATCH_PARENT,dp(30)));}
        if(items.isEmpty())content.addView(txt("No matching items. Check the category or search.",12,activity.MUTED));
    }
    /**
     * Plays the item, but asks for the parental password first when the item or its category is
     * locked.
     */
    void select(JSONObject item,boolean embedded){String id=itemId(item);if(set("lock_"+kind).contains(id)||set("locked_categories_"+kind).contains(item.optString("category_id")))gate(()->launch(item,embedded));else launch(item,embedded);}
    /**
     * Starts playback and records the item in history. playingKind and playingId are kept so
     * resume saving and player actions still work after the browser changes kind.
     */
    void launch(JSONObject item,boolean embedded){
        pendingResume=0;selected=new MainActivity.Item(item.optString("name","Untitled"),item);record(item);playingKind=kind;playingId=itemId(item);
        // History entries do not keep _m3u_url, so an item opened from Recently Viewed finds its
        // URL through the catalog entry with the same id.
        if(account!=null&&account.optString("type").equals("m3u")){String url=item.optString("_m3u_url","");if(url.isEmpty())for(int i=0;i<catalog.length();i++){JSONObject other=catalog.optJSONObject(i);if(other!=null&&itemId(other).equals(itemId(item)))url=other.optString("_m3u_url");}if(url.isEmpty()){activity.toast("Reload this playlist to find the item.");return;}if(embedded)activity.playIn(selected.name,url,()->loadCatalog(false),preview);else activity.play(selected.name,url,()->loadCatalog(false));return;}
        // Series open the episode screen instead of a direct stream.
        if(kind.equals("series")){activity.episodes(sid,label,base,user,pass,item.optString("series_id"));return;}
        try{
            String resolved=activity.latestBase(sid,base);if(resolved.isEmpty())throw new Exception();
            // Live uses the stream_format preference (m3u8 by default), movies their container
            // extension (mp4 by default); anything but 2–8 letters or digits becomes mp4.
            String extension=kind.equals("live")?pref("stream_format","m3u8"):item.optString("container_extension","mp4");if(!extension.matches("[A-Za-z0-9]{2,8}"))extension="mp4";
            // Path layout: base without trailing slashes, then /live or /movie, encoded user and
            // password, and "<id>.<ext>".
            String streamUrl=resolved.replaceAll("/+$","")+"/"+(kind.equals("live")?"live":"movie")+"/"+activity.enc(user)+"/"+activity.enc(pass)+"/"+itemId(item)+"."+extension;
            if(!pref("external","internal").equals("internal")){Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(streamUrl));intent.setDataAndType(Uri.parse(streamUrl),kind.equals("live")?"application/x-mpegURL":"video/*");activity.startActivity(Intent.createChooser(intent,"External players"));return;}
            // browserRoot saves the root before embedded playback. Full playback offers to resume
            // when more than 10 s was saved; Resume sets pendingResume for onPlaying to use.
            if(embedded){browserRoot=activity.root;activity.playIn(selected.name,streamUrl,()->loadCatalog(false),preview);}
            else{long resume=activity.prefs.getLong(key("resume_"+kind+"_"+itemId(item)),0);if(resume>10000)new AlertDialog.Builder(activity).setTitle("Resume to Watch").setMessage("Resume from "+activity.clock(resume)+"?").setPositiveButton("Resume",(d,w)->{pendingResume=resume;activity.play(selected.name,streamUrl,()->loadCatalog(false));}).setNegativeButton("Start over",(d,w)->{pendingResume=0;activity.play(selected.name,streamUrl,()->loadCatalog(false));}).show();else activity.play(selected.name,streamUrl,()->loadCatalog(false));}
        }catch(Exception e){activity.toast("Unable to open this stream or external player.");}
    }
    /**
     * Called once playback starts: selects subtitle track -1 unless subtitles are on, and seeks to
     * pendingResume once if the stream is seekable, clearing it so later calls skip the seek.
     */
    void onPlaying(){if(activity.player==null)return;try{if(!pref("subtitles","off").equals("on"))activity.player.setSpuTrack(-1);if(pendingResume>0&&activity.player.isSeekable()){activity.player.setTime(pendingResume);pendingResume=0;}}catch(Exception ignored){}}
    /**
     * Saves the position of non-live items under the scoped key "resume_<kind>_<id>", at most once
     * every 5 s of elapsed time and only for seekable streams.
     */
    void rememberPosition(){if(activity.player==null||playingKind.equals("live")||playingId.isEmpty()||SystemClock.elapsedRealtime()-lastPositionSave<5000)return;try{if(activity.player.isSeekable()){activity.prefs.edit().putLong(key("resume_"+playingKind+"_"+playingId),activity.player.getTime()).apply();lastPositionSave=SystemClock.elapsedRealtime();}}catch(Exception ignored){}}
    /**
     * Fullscreen needs a video frame, which only exists after a channel was selected.
     */
    void fullscreen(){if(activity.videoFrame==null){activity.toast("Select a channel first.");return;}activity.playback.toggleFullscreen();}
    /**
     * Set.add returns false when the id is already there, so one call adds or removes it; the
     * toast reports the result.
     */
    void toggle(String group,String id){Set<String> values=set(group);if(!values.add(id))values.remove(id);saveSet(group,values);activity.toast(values.contains(id)?"Added":"Removed");}
    /**
     * Menu order: Play (embedded only for live), Favorite, Lock behind the password, Add to Group
     * from the sorted groups, and Details, which tags the item "tv" for series or "movie"
     * otherwise before opening metadata.
     */
    void itemOptions(JSONObject item){new AlertDialog.Builder(activity).setTitle(item.optString("name")).setItems(new String[]{"Play","Add / remove Favorite","Lock / unlock","Add to Group","Details"},(d,i)->{if(i==0)select(item,kind.equals("live"));else if(i==1){toggle("favorite_"+kind,itemId(item));renderItems();}else if(i==2)gate(()->{toggle("lock_"+kind,itemId(item));renderItems();});else if(i==3){String[] groups=new TreeSet<>(set("groups")).toArray(new String[0]);if(groups.length==0){activity.toast("Create a group with Add Group first.");return;}new AlertDialog.Builder(activity).setTitle("Choose Group").setItems(groups,(x,y)->toggle("group_"+kind+"_"+groups[y],itemId(item))).show();}else{try{item.put("_metadata_type",kind.equals("series")?"tv":"movie");}catch(Exception ignored){}activity.showMetadata(new MainActivity.Item(item.optString("name"),item));}}).setNegativeButton("Cancel",null).show();}
    /**
     * Catch-up for the selected channel needs tv_archive equal to 1. The EPG table is fetched and
     * only programmes whose start and stop are both before now (in seconds) are listed; titles are
     * decoded from base64 when possible. The chosen start, with spaces turned into dashes and cut
     * to 16 characters, must read "YYYY-MM-DD-HH:MM", and the duration in minutes is clamped to
     * 1–1440, so 12:00 to 13:30 gives 90.
     */
    void catchup(){if(selected==null){activity.toast("Select a channel first.");return;}JSONObject item=selected.data;if(item.optInt("tv_archive",0)!=1){activity.toast("This channel does not advertise catch-up support.");return;}activity.task(()->new JSONObject(activity.http(activity.api(activity.latestBase(sid,base),user,pass,"get_simple_data_table","&stream_id="+activity.enc(itemId(item))),null)),result->{JSONArray rows=((JSONObject)result).optJSONArray("epg_listings");ArrayList<JSONObject> past=new ArrayList<>();ArrayList<String> names=new ArrayList<>();long now=System.currentTimeMillis()/1000;for(int i=0;rows!=null&&i<rows.length();i++){JSONObject p=rows.optJSONObject(i);if(p==null)continue;if(p.optLong("start_timestamp",Long.MAX_VALUE)<now&&p.optLong("stop_timestamp",0)<now){String title=p.optString("title");try{title=new String(Base64.decode(title,Base64.DEFAULT),"UTF-8");}catch(Exception ignored){}past.add(p);names.add(p.optString("start")+" · "+title);}}if(past.isEmpty()){activity.toast("No past programmes were returned by this provider.");return;}new AlertDialog.Builder(activity).setTitle("Catch Up").setItems(names.toArray(new String[0]),(d,i)->{try{JSONObject p=past.get(i);long start=p.optLong("start_timestamp"),stop=p.optLong("stop_timestamp");String value=p.optString("start").replace(' ','-');if(value.length()>16)value=value.substring(0,16);if(!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}:[0-9]{2}"))throw new Exception();int duration=(int)Math.max(1,Math.min(1440,(stop-start)/60));String url=activity.latestBase(sid,base).replaceAll("/+$","")+"/timeshift/"+activity.enc(user)+"/"+activity.enc(pass)+"/"+duration+"/"+value+"/"+itemId(item)+".ts";activity.play(selected.name+" · Catch Up",url,()->loadCatalog(false));}catch(Exception e){activity.toast("The provider did not return a supported catch-up time.");}}).setNegativeButton("Close",null).show();});}

    /**
     * Offers the same five sort modes for both live_sort and vod_sort.
     */
    void sortDialog(String pref){choice(pref.equals("live_sort")?"Live Channel Sort":"Order by",pref,new String[]{"Provider order","A–Z","Z–A","Order by added","Rating"},new String[]{"default","az","za","added","rating"});}

    /**
     * Vertical level slider for screen brightness or music volume. The level starts at 0.7 for
     * brightness, or at the current volume divided by the maximum, and changes by 0.05 per D-pad
     * step or follows touch.
     */
    View levelSlider(boolean brightness) {
        return new View(activity) {
            float level=0.7f;Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);{setFocusable(true);if(!brightness){AudioManager audio=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);level=(float)audio.getStreamVolume(AudioManager.STREAM_MUSIC)/Math.max(1,audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));}}
            // The knob sits level of the way up the track, from the bottom to 20dp below the top,
            // under a sun or note symbol.
            @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float x=getWidth()/2f,top=dp(20),bottom=getHeight()-dp(12);p.setColor(0xffbbb5c6);p.setStrokeWidth(dp(2));canvas.drawLine(x,top,x,bottom,p);p.setColor(0xffb65cf3);canvas.drawCircle(x,bottom-(bottom-top)*level,dp(6),p);p.setTextSize(dp(14));p.setTextAlign(Paint.Align.CENTER);canvas.drawText(brightness?"☀":"♪",x,dp(15),p);}
            @Override public boolean onKeyDown(int code,KeyEvent event){if(code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN){update(level+(code==KeyEvent.KEYCODE_DPAD_UP?.05f:-.05f));return true;}return super.onKeyDown(code,event);}
            // Touch at 20dp from the top maps to 1 and at 12dp from the bottom to 0; every touch
            // is consumed.
            @Override public boolean onTouchEvent(MotionEvent event){if(event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_MOVE){update(1f-(event.getY()-dp(20))/Math.max(1,getHeight()-dp(32)));return true;}return true;}
            // Levels are clamped to 0.01–1 before use. Volume becomes round(level * max), so 0.5
            // of a 15-step range gives 8; if the system refuses the change, a hint to use the
            // volume keys is shown.
            void update(float value){level=Math.max(.01f,Math.min(1f,value));if(brightness){WindowManager.LayoutParams params=activity.getWindow().getAttributes();params.screenBrightness=level;activity.getWindow().setAttributes(params);}else{AudioManager audio=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);try{audio.setStreamVolume(AudioManager.STREAM_MUSIC,Math.round(level*audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),0);}catch(SecurityException e){activity.toast("Use the device volume keys on this system.");}}invalidate();}
        };
    }

    /**
     * Uses playingKind and kindId so the favorite lands in the list of the playing item's kind,
     * even if the browser now shows another kind.
     */
    void playerFavorite(){if(selected!=null)toggle("favorite_"+playingKind,kindId(playingKind,selected.data));else activity.toast("Choose an item in the browser first.");}
    void playerLock(){if(selected!=null)gate(()->toggle("lock_"+playingKind,kindId(playingKind,selected.data)));}
    /**
     * Stores the chosen picture mode globally and asks the activity to fit the video again.
     */
    void aspect(){new AlertDialog.Builder(activity).setTitle("Picture size").setItems(new String[]{"Fit","Fill","16:9","4:3"},(d,w)->{put("aspect",new String[]{"fit","fill","16:9","4:3"}[w]);activity.fitVideo();}).show();}
    /**
     * Settings (screen 9): 21 buttons in rows of four, with titles and actions matched by index,
     * and the device details below. Back goes home when connected and to the playlist screen
     * otherwise.
     */
    void settings(){
        inSettings=true;activity.screen=9;begin("Settings");ScrollView scroll=new ScrollView(activity);LinearLayout grid=col();scroll.addView(grid);activity.root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));String[]titles={"Add Playlist","VPN","Parental Control","Playlist","Change Language","Change Layout","Hide Live Categories","Hide Vod Categories","Hide Series Categories","Clear History Channels","Clear History Movies","Clear History Series","Live Channel Sort","Live Stream Format","External players","Automatic","Format & Units","Subtitle Settings","Select Device Type","Parent Control Turn "+(pref("parental","off").equals("on")?"Off":"On"),"Update Now"};Runnable[]actions={()->addPlaylist(null),()->activity.showVpn(),()->changePin(),()->playlists(),()->activity.chooseLanguage(),()->choice("Change Layout","layout",new String[]{"Grid","List"},new String[]{"grid","list"}),()->hide("live"),()->hide("vod"),()->hide("series"),()->clearHistory("live"),()->clearHistory("vod"),()->clearHistory("series"),()->sortDialog("live_sort"),()->choice("Live Stream Format","stream_format",new String[]{"HLS (.m3u8)","MPEG-TS (.ts)"},new String[]{"m3u8","ts"}),()->choice("External players","external",new String[]{"Built-in player","Choose external player"},new String[]{"internal","external"}),()->choice("Automatic","automatic",new String[]{"Auto-Update Live, Movie & Series every time","Auto-Update Live, Movie & Series every day","Auto-Update Live, Movie & Series after 2 days"},new String[]{"everytime","daily","2days"}),()->units(),()->subtitles(),()->deviceType(),()->parentToggle(),()->updateNow()};LinearLayout lr=null;for(int i=0;i<titles.length;i++){if(i%4==0){lr=row();grid.addView(lr);}lr.addView(btn(titles[i],actions[i]),new LinearLayout.LayoutParams(0,dp(40),1));}activity.root.addView(txt("Mac Address: "+activity.mac+"\nDevice Key: "+deviceKey(),14,Color.WHITE));activity.backAction=()->{if(account==null)playlists();else home();};
    }
    /**
     * Single-choice dialog over one global preference. The current value is preselected, and an
     * unknown value falls back to the first option. Picking one saves it and rebuilds the settings
     * screen or the browser.
     */
    void choice(String title,String key,String[] labels,String[] values){int current=Arrays.asList(values).indexOf(pref(key,values[0]));new AlertDialog.Builder(activity).setTitle(title).setSingleChoiceItems(labels,Math.max(0,current),(d,w)->{put(key,values[w]);d.dismiss();if(inSettings)settings();else renderItems();}).setNegativeButton("Cancel",null).show();}
    /**
     * Password-protected choice of categories to hide for one kind. Categories come from the cache
     * or are fetched first, which needs a connected login. Checkbox changes only touch a copy that
     * is written when Save is pressed.
     */
    void hide(String type){Runnable choose=()->{JSONArray categories=catCache.get(type);if(categories==null){activity.toast("Open this section once to load its categories.");return;}String[] names=new String[categories.length()],ids=new String[categories.length()];boolean[] checked=new boolean[categories.length()];Set<String> hidden=set("hidden_"+type);for(int i=0;i<categories.length();i++){JSONObject c=categories.optJSONObject(i);names[i]=c.optString("category_name");ids[i]=c.optString("category_id");checked[i]=hidden.contains(ids[i]);}new AlertDialog.Builder(activity).setTitle("Hide "+type+" Categories").setMultiChoiceItems(names,checked,(d,w,on)->{if(on)hidden.add(ids[w]);else hidden.remove(ids[w]);}).setPositiveButton("Save",(d,w)->saveSet("hidden_"+type,hidden)).setNegativeButton("Cancel",null).show();};gate(()->{if(catCache.containsKey(type))choose.run();else if(user.isEmpty())activity.toast("Connect a playlist first.");else activity.task(()->new JSONArray(activity.http(activity.api(activity.latestBase(sid,base),user,pass,"get_"+type+"_categories",""),null)),loaded->{catCache.put(type,(JSONArray)loaded);choose.run();});});}
    /**
     * Removes this playlist's history for the kind and every resume key with the matching scoped
     * prefix.
     */
    void clearHistory(String type){new AlertDialog.Builder(activity).setTitle("Clear History "+type+"?").setMessage("This clears local viewing history and resume positions for the selected playlist.").setPositiveButton("Clear",(d,w)->{SharedPreferences.Editor editor=activity.prefs.edit().remove(key("history_"+type));for(String name:activity.prefs.getAll().keySet())if(name.startsWith(key("resume_"+type+"_")))editor.remove(name);editor.apply();activity.toast("History cleared.");}).setNegativeButton("Cancel",null).show();}
    /**
     * Derives the stored password hash with PBKDF2-HMAC-SHA1, 60,000 iterations and 256 bits,
     * encoded as base64 without line breaks.
     */
    static String pinHash(String salt,String pin){try{PBEKeySpec spec=new PBEKeySpec(pin.toCharArray(),salt.getBytes("UTF-8"),60000,256);byte[]hash=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();spec.clearPassword();return Base64.encodeToString(hash,Base64.NO_WRAP);}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * Parental check with three outcomes. Protection off with a password set runs the action at
     * once. No password at all asks the user to set one first. Otherwise a recent unlock runs it,
     * or a password prompt does after a correct entry, which opens a 120,000 ms (two-minute)
     * window for later actions.
     */
    void gate(Runnable action){if(!pref("parental","off").equals("on")&&!pref("pin_hash","").isEmpty()){action.run();return;}if(pref("pin_hash","").isEmpty()){new AlertDialog.Builder(activity).setTitle("Parental Control").setMessage("Set a parental password first.").setPositiveButton("Set password",(d,w)->changePin()).setNegativeButton("Cancel",null).show();return;}if(SystemClock.elapsedRealtime()<unlockedUntil){action.run();return;}LinearLayout v=col();EditText password=input(v,"Password","",true);AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Parental Control").setView(v).setPositiveButton("OK",null).setNegativeButton("Cancel",null).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{if(pinHash(pref("pin_salt",""),password.getText().toString()).equals(pref("pin_hash",""))){unlockedUntil=SystemClock.elapsedRealtime()+120000;dialog.dismiss();action.run();}else password.setError("Incorrect password");}));dialog.show();}
    /**
     * Sets or changes the password. An existing one must be entered first, and the new one needs
     * at least 4 characters and a matching confirmation. A fresh random salt is stored, protection
     * turns on and the unlock window is closed.
     */
    void changePin(){LinearLayout v=col();EditText current=input(v,"Password","",true),first=input(v,"New Password","",true),second=input(v,"Confirm Password","",true);AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Parental Control").setView(v).setPositiveButton("OK",null).setNegativeButton("CANCEL",null).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{String saved=pref("pin_hash","");if(!saved.isEmpty()&&!pinHash(pref("pin_salt",""),current.getText().toString()).equals(saved)){current.setError("Incorrect password");return;}String value=first.getText().toString();if(value.length()<4||!value.equals(second.getText().toString())){second.setError("Use at least 4 characters and matching confirmation");return;}String salt=UUID.randomUUID().toString();put("pin_salt",salt);put("pin_hash",pinHash(salt,value));put("parental","on");unlockedUntil=0;dialog.dismiss();settings();}));dialog.show();}
    /**
     * Turns protection on or off after the password is checked; with no password yet it opens the
     * set-password dialog instead.
     */
    void parentToggle(){if(pref("pin_hash","").isEmpty()){changePin();return;}LinearLayout v=col();EditText password=input(v,"Password","",true);AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Parental Control").setView(v).setPositiveButton("OK",null).setNegativeButton("Cancel",null).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{if(!pinHash(pref("pin_salt",""),password.getText().toString()).equals(pref("pin_hash",""))){password.setError("Incorrect password");return;}put("parental",pref("parental","off").equals("on")?"off":"on");unlockedUntil=0;dialog.dismiss();settings();}));dialog.show();}
    /**
     * Stores the clock and temperature preferences; home reads "clock" to pick the 12- or 24-hour
     * pattern.
     */
    void units(){LinearLayout v=col();v.addView(btn("Time format",()->choice("Time format","clock",new String[]{"12-hour","24-hour"},new String[]{"12","24"})));v.addView(btn("Temperature unit",()->choice("Temperature unit","temperature",new String[]{"Celsius","Fahrenheit"},new String[]{"c","f"})));v.addView(txt("Temperature preference is saved for future weather integration. No location or weather service is configured.",12,activity.MUTED));new AlertDialog.Builder(activity).setTitle("Format & Units").setView(v).setPositiveButton("Close",null).show();}
    /**
     * Saves subtitle options. The size is parsed with 18 as the fallback and clamped to 8–48, so
     * "60" is saved as 48 and "abc" as 18. Colors are stored as the value at the same index as the
     * chosen name.
     */
    void subtitles(){LinearLayout v=col();CheckBox enable=new CheckBox(activity);enable.setText("Enable Subtitle");enable.setTextColor(Color.WHITE);enable.setChecked(pref("subtitles","off").equals("on"));v.addView(enable);EditText size=input(v,"Subtitle Size (8–48)",pref("subtitle_size","18"),false);String[]names={"White","Yellow","Green","Cyan"},values={"16777215","16776960","65280","65535"};Spinner color=new Spinner(activity);color.setBackgroundColor(0xffddd6e8);color.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,names));color.setSelection(Math.max(0,Arrays.asList(values).indexOf(pref("subtitle_color","16777215"))));v.addView(txt("Subtitle Color",12,activity.MUTED));v.addView(color);CheckBox background=new CheckBox(activity);background.setText("Subtitle Background");background.setTextColor(Color.WHITE);background.setChecked(pref("subtitle_bg","off").equals("on"));v.addView(background);new AlertDialog.Builder(activity).setTitle("Subtitle Settings").setView(v).setPositiveButton("Save",(d,w)->{int subtitleSize=18;try{subtitleSize=Integer.parseInt(size.getText().toString());}catch(Exception ignored){}put("subtitle_size",String.valueOf(Math.max(8,Math.min(48,subtitleSize))));put("subtitles",enable.isChecked()?"on":"off");put("subtitle_color",values[color.getSelectedItemPosition()]);put("subtitle_bg",background.isChecked()?"on":"off");activity.toast("Subtitle preferences apply to the next playback.");}).setNegativeButton("Cancel",null).show();}
    /**
     * "mobile" makes the browser grid 3 columns wide, while "tv" keeps 5.
     */
    void deviceType(){choice("Select Device Type","device",new String[]{"TV / remote control","Mobile / touch"},new String[]{"tv","mobile"});}
    /**
     * The download link is the endpoint text before its first "api.php" followed by the downloads
     * path, so an endpoint ending in "/panel/api.php" points into "/panel/downloads/".
     */
    void updateNow(){new AlertDialog.Builder(activity).setTitle("Update Now").setMessage("Download the current complete Ray Streaming APK from your own server. Android will ask you to confirm installation.").setPositiveButton("Open download",(d,w)->activity.openLink(activity.endpoint().split("api.php")[0]+"downloads/Ray-Streaming.apk")).setNegativeButton("Cancel",null).show();}
}
