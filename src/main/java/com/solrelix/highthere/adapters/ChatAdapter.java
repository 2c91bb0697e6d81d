/*
 * Shows the messages of one chat as list rows. Each row gets its body text, a timestamp and a
 * side: the current user's messages sit on the right on a blue background, and the other party's
 * sit on the left with the recipient's picture. A body that matches the joint pattern is rewritten
 * by hackTheSpam. That method colours the match, cuts it short and, when a positive id can be read
 * from it, makes the row report that id to the ChatInterface given through setmChatInterface.
 * Tapping the other party's picture asks the ChatFragment to load the recipient's profile.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.JointDetailActivity;
import com.solrelix.highthere.activities.JointSearchActivity;
import com.solrelix.highthere.fragments.ChatFragment;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.MentionSpan;
import com.solrelix.highthere.model.Message;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.views.CircularImageView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatAdapter extends ArrayAdapter<Message> {
    private Connection mConnection;
    /**
     * Stays null until setmChatInterface is called, and until then tapping a joint reference does
     * nothing.
     */
    ChatInterface mChatInterface;
    /**
     * The same list handed to the superclass; getCount, getItem and getItemId read it directly, so
     * the caller's changes to it show up after notifyDataSetChanged.
     */
    private List<Message> mItems;
    private ChatFragment mChatFragment;
    private Context mContext;

    public ChatAdapter(Context context, int textViewResourceId, List<Message> objects, Connection connection, ChatFragment chatFragment) {
        super(context, textViewResourceId, objects);
        mItems = objects;
        mConnection = connection;
        mChatFragment = chatFragment;
        mContext = context;
    }

    private CharSequence setUpSpans(String text) {

        // A mention is an '@', a first word that may also contain '!', then any further
        // whitespace-separated words without '!', then a closing '@'.
        Pattern pattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        Matcher matcher = pattern.matcher(text);
        // Each earlier match has deleted one character from ssb, while the matcher still runs on
        // the unchanged text. For "@a@ @b@", the second match sits at 4..7 in the text but at 3..6
        // in ssb.
        int matchesSoFar = 0;

        while (matcher.find()) {
            int start = matcher.start() - matchesSoFar;
            int end = matcher.end() - matchesSoFar;

            MentionSpan span = new MentionSpan("#CE263061");
            // The span runs from the opening '@' up to, but not including, the closing '@', which
            // the next line then deletes.
            ssb.setSpan(span, start, end - 1, 0);
            ssb.delete(end - 1, end);

            matchesSoFar++;
        }

        return ssb;
    }


    private void linkify(TextView tv, String body) {
        // The link target is the scheme followed by the whole matched text, so "@Some Name@" links
        // to the JointSearchActivity scheme plus "@Some Name@".
        Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return match.group();
            }
        };

        // match joint mention name
        Pattern mentionPattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");
        String mentionScheme = "content://" + JointSearchActivity.class.getName() + "/";
        Linkify.addLinks(tv, mentionPattern, mentionScheme, null, mentionFilter);

        // match joint id & name
        Pattern hashtagPattern = Pattern.compile("^* (joint:(.*)])");
        String newActivityURL = "content://" + JointDetailActivity.class.getName() + "/";
        Linkify.addLinks(tv, hashtagPattern, newActivityURL, null, mentionFilter);

        // Add linkfied message to the text view
        tv.setText(hackTheSpam(body, tv));
    }

    /**
     * Returns null when the text has no joint reference, and getView relies on that to fall back
     * to the plain body.
     */
    private CharSequence hackTheSpam(String text, TextView textView) {
        SpannableStringBuilder ssb = null;
        // match joint id & name
        Pattern hashtagPattern = Pattern.compile("^* (joint:(.*)])");
        Matcher m = hashtagPattern.matcher(text);
        if (m.find()) {
            ssb = new SpannableStringBuilder(text);

            // Group 1 starts at "joint:" and, because ".*" is greedy, runs to the last ']' after
            // it.
            String first = m.group(1);

            if (!TextUtils.isEmpty(first)) {
                int firstBrck = first.indexOf("[") + 1;
                int lastBrk = first.indexOf("]");

                int start = m.start();
                int end = m.end();

                MentionSpan span = new MentionSpan("#00934F");
                ssb.setSpan(span, start, end, 0);
                // Only the first six characters of the match survive, which are the leading space
                // and "joint". For " joint:[42]" at start s, s+6..s+11 is removed, and the span
                // now covers " joint".
                ssb.delete(start + 6, end);

                // The text between the first '[' (or the start of the group if there is none) and
                // the first ']' is the id; text that is no number there counts as no id.
                long parsedId;
                try {
                    // Both a non-numeric id and a '[' that falls after the first ']' throw
                    // RuntimeExceptions, and both leave the id at 0.
                    parsedId = Long.parseLong(first.substring(firstBrck, lastBrk));
                } catch (RuntimeException e) {
                    parsedId = 0;
                }
                final long jointId = parsedId;

                // A click listener is set only for a positive id, so a reference whose id parses
                // to 0 or less shows as coloured text that does nothing when tapped.
                if (jointId > 0) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getmChatInterface() != null)
                                mChatInterface.viewJointDetail(jointId);
                        }
                    });
                }
            }

        }
        return ssb;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Message getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User me = UserHelper.getCurrentUser();
        Message message = getItem(position);
        // A recycled row is reused as is, so every branch below has to set each property it
        // changes.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.chat_item_layout, null);
        }

        LinearLayout ll = (LinearLayout) convertView;
        TextView chatTv = (TextView) convertView.findViewById(R.id.tv_chat_text);
        // When there is no joint reference, the listener is cleared so that a recycled row cannot
        // keep an earlier message's joint click.
        if (hackTheSpam(message.getBody(), chatTv) != null)
            chatTv.setText(hackTheSpam(message.getBody(), chatTv));
        else {
            chatTv.setText(message.getBody());
            chatTv.setOnClickListener(null);
        }

        TextView timeTV = (TextView) convertView.findViewById(R.id.tv_chat_time);
        timeTV.setText(message.getSocialTimestampNEW());



        CircularImageView chatPic = (CircularImageView) convertView.findViewById(R.id.chat_pic);

        // Compares the message's author with the signed-in user to choose the layout.
        if (message.getUser_id() == me.getId()) {
            ll.setGravity(Gravity.RIGHT);
            // INVISIBLE keeps the spacers' room on the own side, while the other branch uses GONE
            // and gives that room back.
            convertView.findViewById(R.id.chat_extra_spacing_left).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.chat_extra_spacing_right).setVisibility(View.INVISIBLE);

            chatPic.setVisibility(View.GONE);
            convertView.findViewById(R.id.chat_wrapper).setBackgroundResource(R.drawable.shape_chat_bg_blue);
        } else {
            ll.setGravity(Gravity.LEFT);
            convertView.findViewById(R.id.chat_extra_spacing_left).setVisibility(View.GONE);
            convertView.findViewById(R.id.chat_extra_spacing_right).setVisibility(View.GONE);

            chatPic.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.chat_wrapper).setBackgroundResource(R.drawable.shape_chat_bg_gray);

            // All messages not sent by the current user are treated as the connection's
            // recipient's, so the picture always opens that recipient's profile.
            chatPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChatFragment != null)
                        mChatFragment.loadUserProfile(mConnection.getRecipient(), true);
                }
            });
            mConnection.loadImage(chatPic);
        }

        return convertView;
    }

    public void setmChatInterface(ChatInterface chatInterface) {
        this.mChatInterface = chatInterface;
    }

    public ChatInterface getmChatInterface() {
        return mChatInterface;
    }

    /**
     * Implemented by the screen that shows joint details; it receives the id parsed from a tapped
     * message.
     */
    public interface ChatInterface {
        void viewJointDetail(long jointId);
    }
}
