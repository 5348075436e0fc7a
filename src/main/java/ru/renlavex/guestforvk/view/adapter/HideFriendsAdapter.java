/*
 * List adapter that shows one row per user map, with name, city, age, online state and avatar,
 * built on the same row layout as the ranking list. The list is kept by reference, so addUsers
 * grows the caller's list too. getVkId, getUserName and getDomain give other code the details of
 * the user at a position.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.utils.PicassoCrutch;

public class HideFriendsAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater lInflater;
    private List<Map<String, Object>> users;

    public HideFriendsAdapter(Context context, List<Map<String, Object>> users) {
        ctx = context;
        this.users = users;

        // Without a context no inflater exists, and getView can only reuse rows it is handed.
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
            // Shares the ranking row layout; its count view is hidden below.
            view = lInflater.inflate(R.layout.item_guest_raiting, parent, false);
        }

        Map<String, Object> user = getUser(position);

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView cityAndAgeTV = (TextView) view.findViewById(R.id.cityAndAgeTV);
        TextView onlineTV = (TextView) view.findViewById(R.id.onlineTV);
        TextView historyPushTV = (TextView) view.findViewById(R.id.historyPushTV);

        // These users have no count, and a recycled row may come from any earlier state, so the
        // view is hidden on every call.
        historyPushTV.setVisibility(View.GONE);

        String cityAndAge = "";

        if (user.get("city") != null) {
            Map<String, Object> city = (Map<String, Object>) user.get("city");
            if (city.get("title") != null) {
                cityAndAge = city.get("title").toString();
            }
        }

        cityAndAgeTV.setText(cityAndAge);
        nameTV.setText(user.get("first_name") + " " + user.get("last_name"));

        // Names over 18 characters are cut to 18 plus "...", so 20 characters become 21.
        if (nameTV.getText().toString().length() > 18) {
            nameTV.setText(nameTV.getText().toString().substring(0, 18) + "...");
        }

        // Only full "dd.MM.yyyy" dates give an age; a date without a year throws ParseException
        // and is skipped.
        if (user.get("bdate") != null) {
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

            String bDateString = user.get("bdate").toString();
            Date nowDate = new Date();

            try {
                Date date = dateFormat.parse(bDateString);

                int diffYear = DateHandler.getDiffYears(date, nowDate);

                if (cityAndAgeTV.getText().toString().isEmpty()) {
                    cityAndAgeTV.setText(diffYear + " лет");
                } else {
                    cityAndAgeTV.setText(cityAndAgeTV.getText() + ", " + diffYear + " лет");
                }
            } catch (ParseException e) {
            }
        }

        if (user.get("online") != null) {
            // Online values like "1.0" become "1" once ".0" is removed and show "В сети"; others
            // clear the label.
            onlineTV.setText(user.get("online").toString().replace(".0", "").equals("1") ? "В сети" : "");
        } else {
            onlineTV.setText("");
        }

        if (user.get("photo_50") != null) {
            PicassoCrutch.loadRoundedImage(ctx, user.get("photo_50").toString(), avatarIV);
        } else {
            // No address: the placeholder, and no earlier user's picture still on its way
            PicassoCrutch.loadRoundedImage(ctx, null, avatarIV);
        }

        return view;
    }

    Map<String, Object> getUser(int position) {
        return getItem(position);
    }

    /**
     * Each user must have an "id"; it goes through ConverterUtil.getIntFromStringDouble and comes
     * back as a string.
     */
    public String getVkId(int position) {
        return "" + ConverterUtil.getIntFromStringDouble(getUser(position).get("id").toString());
    }

    /**
     * Replaces the list reference and redraws; the list must not be null, since its size is logged
     * first.
     */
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
        // Missing name parts appear as the text "null", since the values are joined by string
        // concatenation.
        return this.users.get(position).get(Define.VkUser.first_name) + " " + this.users.get(position).get(Define.VkUser.last_name);
    }

    public String getDomain(int position) {
        // The domain must be present, as toString is called on it.
        return this.users.get(position).get(Define.VkUser.domain).toString();
    }
}
