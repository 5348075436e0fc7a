/*
 * List adapter that draws one guest row per item. An item map carries the visitor's "id" and a
 * visit "date" in seconds, and profiles maps that id to a profile map. getView joins the two: it
 * formats the date, pulls name, online state and photo from the profile, and animates text only in
 * rows it has just inflated. isHideInfo picks a blurred or sharp avatar, and setHideInfo redraws
 * all rows to apply it. The items list is kept by reference, so addUsers changes the caller's list
 * too.
 */
package ru.renlavex.guestforvk.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dragankrstic.autotypetextview.AutoTypeTextView;
import com.makeramen.RoundedImageView;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.utils.PicassoCrutch;

public class GuestsAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater lInflater;
    private List<Map<String, String>> items;
    private Map<String, Object> profiles;
    /**
     * Defaults to sharp avatars; true switches getView to blurred ones.
     */
    private Boolean isHideInfo = false;

    public GuestsAdapter(Context context, List<Map<String, String>> items, Map<String, Object> profiles) {
        this.ctx = context;
        this.items = items;
        this.profiles = profiles;

        // getView needs an inflater to build new rows, so a context must be given for them.
        if (ctx != null)
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public GuestsAdapter(Context context, List<Map<String, String>> items, Map<String, Object> profiles, Boolean isHideInfo) {
        this.isHideInfo = isHideInfo;
        this.ctx = context;
        this.items = items;
        this.profiles = profiles;

        if (ctx != null)
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setHideInfo(Boolean isHideInfo) {
        this.isHideInfo = isHideInfo;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Boolean isFirst = false;

        if (view == null) {
            isFirst = true;
            view = lInflater.inflate(R.layout.item_guest, parent, false);
        }

        Map<String, String> user = getItem(position);
        String userId = user.get("id");
        // The date is in seconds and Date wants milliseconds, so "1400000000" becomes
        // 1400000000000.
        Long time =  ConverterUtil.getLongFromString(user.get("date")) * 1000L;

        Date date = new Date(time);
        String finalDate = "";

        // If formatting throws, finalDate stays empty and the row shows no date.
        try {
            String textDate = DateHandler.getDateToJournal(DateHandler.convertDateToString(date));
            String timeDate = DateHandler.getDigitHourAndMinute(DateHandler.convertDateToString(date));

            finalDate = textDate + ", " + timeDate;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Profiles are looked up by the item's id; with no profile, none of the row's fields are
        // set.
        Map<String, Object> profile =  (Map<String, Object>)profiles.get(userId);

        if (profile != null) {
            String avatar = "";
            String name = "";
            String online = "offline";

            if (profile.get("photo_50") != null) {
                avatar = profile.get("photo_50").toString();
            }

            if (profile.get("first_name") != null) {
                name = profile.get("first_name").toString();
            }

            if (profile.get("last_name") != null) {
                name += " " + profile.get("last_name").toString();
            }

            // A deactivated profile replaces any first and last name with a fixed label.
            if (profile.get("deactivated") != null) {
                name = "Неопознанный гость";
            }

            // The online value is converted from its string form, and only 1 counts as online;
            // anything else keeps "offline".
            if (profile.get("online") != null
                    && ConverterUtil.getIntFromStringDouble(profile.get("online").toString()) == 1) {
                online = "online";
            }

            RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
            AutoTypeTextView nameTV = (AutoTypeTextView) view.findViewById(R.id.nameTV);
            AutoTypeTextView onlineTV = (AutoTypeTextView) view.findViewById(R.id.onlineTV);
            AutoTypeTextView dateTV = (AutoTypeTextView) view.findViewById(R.id.dateTV);

            // Only a freshly inflated row plays the typing animation; recycled rows get plain
            // text, so scrolling does not replay it.
            if (isFirst) {
                onlineTV.setDecryptionSpeed(1);
                onlineTV.animateDecryption(online);
                dateTV.setDecryptionSpeed(1);
                dateTV.animateDecryption(finalDate);
                nameTV.setDecryptionSpeed(1);
                nameTV.animateDecryption(name);
            } else {
                onlineTV.setText(online);
                dateTV.setText(finalDate);
                nameTV.setText(name);
            }

            // An empty photo address loads nothing, leaving the image view as it was.
            if (!avatar.isEmpty()) {
                if (isHideInfo) {
                    PicassoCrutch.loadRoundedBlurImage(ctx, avatar, avatarIV);
                } else {
                    PicassoCrutch.loadRoundedImage(ctx, avatar, avatarIV);
                }
            }
        }

        return view;
    }

    /**
     * Cuts text to size characters, then pads with spaces to size plus one: size 3 turns "abcdef"
     * into "abc " and "ab" into "ab  ". A negative size leaves text unchanged.
     */
    public String setNeedSizeString(String text, Integer size) {
        if (size >= 0 && text.length() > size)
            text = text.substring(0, size);

        while (text.length() < size+1) {
            text += " ";
        }

        return text;
    }

    /**
     * Replaces the list reference and redraws; the list must not be null, since its size is
     * logged.
     */
    public void setItems(List<Map<String, String>> items) {
        this.items = items;
        L.d("delete setItems size = " + items.size());
        notifyDataSetChanged();
    }

    public void addUsers(List<Map<String, String>> users) {
        this.items.addAll(users);
        notifyDataSetChanged();
    }

    public List<Map<String, String>> getItems() {
        return this.items;
    }
}
