/*
 * Binds a list of VK user records, each a map of field names to parsed JSON values, to rows of the
 * item_guest_raiting layout. getView reuses recycled rows and fills each one: it builds a
 * city-and-age line from the optional city and bdate entries, shortens long names, and shows an
 * online mark and a rounded avatar. The list is held by reference. setUsers swaps it and addUsers
 * appends to it, and both then call notifyDataSetChanged so the ListView rebinds. The
 * position-based getters read that same list.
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

/**
 * Адаптер для визуализации нескольких пользователей.
 */
public class UsersSimpleAdapter extends BaseAdapter{
    private Context ctx;
    private LayoutInflater lInflater;
    private List<Map<String, Object>> users;

    public UsersSimpleAdapter(final Context context, List<Map<String, Object>> users) {
        ctx = context;
        this.users = users;
        // With a null context lInflater stays null, so getView can only build new rows when a
        // context was given.
        if (ctx != null) {
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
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
        // The position doubles as the id, so ids are not stable once setUsers or addUsers changes
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is, which is why every field below is set on each call,
        // including the empty-string branches.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_guest_raiting, parent, false);
        }
        final Map<String, Object> user = getUser(position);

        RoundedImageView avatarIV = ((RoundedImageView) view.findViewById(R.id.avatarIV));
        TextView nameTV = ((TextView) view.findViewById(R.id.nameTV));
        TextView cityAndAgeTV = ((TextView) view.findViewById(R.id.cityAndAgeTV));
        TextView onlineTV = ((TextView) view.findViewById(R.id.onlineTV));
        TextView historyPushTV = ((TextView) view.findViewById(R.id.historyPushTV));

        // This adapter never shows the history line of the shared row layout.
        historyPushTV.setVisibility(View.GONE);

        // The city title goes first and the age is appended to it later. A user with neither entry
        // gets an empty line.
        String cityAndAge = "";
        if (user.get("city") != null){
            Map<String, Object> city = (Map<String, Object>)user.get("city");
            if (city.get("title") != null){
                cityAndAge = city.get("title").toString();
            }
        }

        cityAndAgeTV.setText(cityAndAge);
        nameTV.setText(user.get("first_name") + " " + user.get("last_name"));

        // A name over 18 characters is cut, so a 22-character name becomes its first 18 characters
        // plus "...", 21 in all.
        if (nameTV.getText().toString().length() > 18){
            nameTV.setText(nameTV.getText().toString().substring(0, 18) + "...");
        }

        if (user.get("bdate") != null){
            // Only full dd.MM.yyyy dates give an age. A value without a year, such as 12.5, throws
            // ParseException and the line keeps only the city.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            String bDateString = user.get("bdate").toString();
            Date nowDate = new Date();
            try {
                Date date = dateFormat.parse(bDateString);
                int diffYear = DateHandler.getDiffYears(date, nowDate);
                // With city Paris and age 30 the line reads "Paris, 30 лет"; with no city it is
                // just "30 лет".
                if (cityAndAgeTV.getText().toString().isEmpty()){
                    cityAndAgeTV.setText(diffYear + " лет");
                } else {
                    cityAndAgeTV.setText(cityAndAgeTV.getText() + ", " + diffYear + " лет");
                }
            } catch (ParseException e) {

            }

        }

        if (user.get("online") != null){
            // The value may arrive as 1 or as 1.0 after JSON parsing. Removing ".0" turns both
            // into "1", and any other value leaves the field empty.
            onlineTV.setText(user.get("online").toString().replace(".0", "").equals("1")?"В сети":"");
        }else{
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

    /**
     * Package-private alias of getItem used by getView and getVkId.
     */
    Map<String, Object> getUser(int position) {
        return getItem(position);
    }

    public String getVkId(int position) {
        // The id entry is turned into text, run through ConverterUtil, and concatenated with "" to
        // return a String. A missing id throws NullPointerException.
        return "" + ConverterUtil.getIntFromStringDouble(getUser(position).get("id").toString());
    }

    public void setUsers(List<Map<String, Object>> users) {
        // The new list replaces the old one by reference, so later addUsers calls append into the
        // caller's list.
        this.users = users;
        L.d("delete setUsers size = " + users.size());
        notifyDataSetChanged();
    }

    public void addUsers(List<Map<String, Object>> users) {
        // Appends into whatever list is currently held, changing that list object itself.
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getUsers() {
        return users;
    }

    public String getUserName(int position) {
        return users.get(position).get(Define.VkUser.first_name)+" "+users.get(position).get(Define.VkUser.last_name);
    }

    public String getDomain(int position) {
        // Calls toString on the domain entry, so a user without one throws NullPointerException.
        return users.get(position).get(Define.VkUser.domain).toString();
    }

}
