/*
 * List adapter for a ranking of users by how many entries each has in likedList, a map from a
 * user's converted id string to a list of strings. setLikedList must run before the first getView
 * or getUserId. It stores the map, writes each user's count under SIZE_LIKED and id under
 * LIKED_USER_ID into the user maps, and sorts the users in place, largest count first. getView
 * then shows that count next to name, city, age, online state and avatar. Every user id needs an
 * entry in likedList.
 */
package ru.renlavex.guestforvk.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.utils.PicassoCrutch;

public class GuestsRaitingAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater lInflater;
    private List<Map<String, Object>> users;
    /**
     * Null until setLikedList; getView and getLikedByPosition read it without a check.
     */
    private Map<String, ArrayList<String>> likedList;
    /**
     * Keys written into each user map by setLikedList; the sort reads SIZE_LIKED and getUserId
     * reads LIKED_USER_ID.
     */
    public static final String SIZE_LIKED = "ITEM_SIZE";
    public static final String LIKED_USER_ID = "ITEM_TITLE";

    public GuestsRaitingAdapter(Context context, List<Map<String, Object>> users) {
        ctx = context;
        this.users = users;

        if (ctx != null)
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = lInflater.inflate(R.layout.item_guest_raiting, parent, false);
        }

        Map<String, Object> user = getUser(position);

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView cityAndAgeTV = (TextView) view.findViewById(R.id.cityAndAgeTV);
        TextView onlineTV = (TextView) view.findViewById(R.id.onlineTV);
        TextView historyPushTV = (TextView) view.findViewById(R.id.historyPushTV);

        // The key is built the same way as in setLikedList, so the count matches the one the list
        // was sorted by.
        Integer likeCount = likedList.get("" + ConverterUtil.getIntFromStringDouble(user.get("id").toString())).size();

        if (likeCount == null) {
            historyPushTV.setVisibility(View.GONE);
            historyPushTV.setText("0");
        } else {
            historyPushTV.setVisibility(View.VISIBLE);
            historyPushTV.setText("" + likeCount);
        }

        String cityAndAge = "";

        if (user.get("city") != null) {
            Map<String, Object> city = (Map<String, Object>) user.get("city");
            if (city.get("title") != null) {
                cityAndAge = city.get("title").toString();
            }
        }

        cityAndAgeTV.setText(cityAndAge);
        nameTV.setText(user.get("first_name") + " " + user.get("last_name"));

        // Names longer than 18 characters keep the first 18 plus "...", so a 25-character name
        // shows as 21.
        if (nameTV.getText().toString().length() > 18) {
            nameTV.setText(nameTV.getText().toString().substring(0, 18) + "...");
        }

        // A date must have day, month and year; "12.5" throws ParseException and the row shows no
        // age.
        if (user.get("bdate") != null) {
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

            String bDateString = user.get("bdate").toString();
            Date nowDate = new Date();

            try {
                Date date = dateFormat.parse(bDateString);

                int diffYear = DateHandler.getDiffYears(date, nowDate);

                if (cityAndAgeTV.getText().toString().isEmpty()) {
                    // Age is appended after the city, or stands alone when no city title was set.
                    cityAndAgeTV.setText(diffYear + " лет");
                } else {
                    cityAndAgeTV.setText(cityAndAgeTV.getText() + ", " + diffYear + " лет");
                }
            } catch (ParseException e) {
            }
        }

        if (user.get("online") != null) {
            // Both "1" and "1.0" count as online once ".0" is removed; any other value clears the
            // label.
            onlineTV.setText(user.get("online").toString().replace(".0", "").equals("1") ? "В сети" : "");
        } else {
            onlineTV.setText("");
        }

        if (user.get("photo_50") != null) {
            PicassoCrutch.loadRoundedImage(ctx, user.get("photo_50").toString(), avatarIV);
        }

        return view;
    }

    Map<String, Object> getUser(int position) {
        return getItem(position);
    }

    public String getVkId(int position) {
        return "" + ConverterUtil.getIntFromStringDouble(getUser(position).get("id").toString());
    }

    public void setUsers(List<Map<String, Object>> users) {
        this.users = users;
        L.d("delete setUsers size = " + users.size());
        notifyDataSetChanged();
    }

    public void addUsers(List<Map<String, Object>> users) {
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getUsers() {
        return this.users;
    }

    public String getUserName(int position) {
        return this.users.get(position).get(Define.VkUser.first_name) + " " + this.users.get(position).get(Define.VkUser.last_name);
    }

    public String getDomain(int position) {
        return this.users.get(position).get(Define.VkUser.domain).toString();
    }

    /**
     * Does not call notifyDataSetChanged, so the new order appears once the caller refreshes the
     * list. Sorting works on the list passed to the constructor or setUsers, so its owner sees the
     * new order too.
     */
    public void setLikedList(Map<String, ArrayList<String>> likedList) {
        this.likedList = likedList;

        for (Map<String, Object> user : this.users) {
            // The count is stored as an Integer, which SizeComparator casts back.
            user.put(SIZE_LIKED, likedList.get("" + ConverterUtil.getIntFromStringDouble(user.get("id").toString())).size());
            user.put(LIKED_USER_ID, ConverterUtil.getIntFromStringDouble(user.get("id").toString()));
        }

        Collections.sort(this.users, new SizeComparator());
    }

    public ArrayList<String> getLikedByPosition(int position) {
        // Looks up likedList by the user's id rather than by position, so it follows the sorted
        // order.
        return this.likedList.get("" + ConverterUtil.getIntFromStringDouble(this.users.get(position).get("id").toString()));
    }

    /**
     * Reads the key written by setLikedList; before that call the value is missing.
     */
    public String getUserId(int position) {
        return this.users.get(position).get(LIKED_USER_ID).toString();
    }


    // Sorts users by liked count, largest first
    class SizeComparator implements Comparator<Map<String, Object>> {
        @Override
        public int compare(Map<String, Object> a, Map<String, Object> b) {
            // Returns 1 when a has fewer, so sizes 3 and 5 compare as 1 and the 5 sorts first;
            // equal sizes give 0.
            return ((Integer)a.get(SIZE_LIKED)).intValue() < ((Integer)b.get(SIZE_LIKED)).intValue() ? 1 : ((Integer)a.get(SIZE_LIKED)).intValue() == ((Integer)b.get(SIZE_LIKED)).intValue() ? 0 : -1;
        }
    }
}
