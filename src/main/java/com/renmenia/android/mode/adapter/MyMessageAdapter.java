/*
 * Adapts an ArrayList of user messages to swipe-to-delete rows that show the title, the content, a
 * day-relative time and an unread dot. Rows are recycled through a ViewHolder kept in the view
 * tag, and getView rebinds every listener to the message at that position on each call. The
 * showDelButton flag on each message holds its row's open or closed state: a swipe sets it, optMsg
 * clears it on the rest and redraws, and getView slides each row to match. A tap marks the message
 * read and opens its detail screen. The delete button issues an HTTP DELETE and removes the
 * message only after a successful reply.
 */
package com.renmenia.android.mode.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyApplication;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.activity.MyMessageDetailActivity_;
import com.renmenia.android.mode.interfaces.ITouchClick;
import com.renmenia.android.mode.interfaces.OnDelListener;
import com.renmenia.android.mode.net.entity.UserMessage;
import com.renmenia.android.mode.net.response.GetMessageResponse;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.view.TouchDelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class MyMessageAdapter extends BaseAdapter {
    /**
     * Empty at first, so the list shows no rows until data arrives. The second constructor or
     * setData(true, ...) can replace it with a list the caller still holds.
     */
    private ArrayList<UserMessage> msgList = new ArrayList<UserMessage>();
    private MyApplication app;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Produces a day string with a trailing space; parsing it again gives midnight of that day,
     * which getView relies on to compare whole days.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 ");
    /**
     * Applied only to messages from today, which show just their time.
     */
    private SimpleDateFormat dateToday = new SimpleDateFormat("HH:mm:ss");

    public MyMessageAdapter(Context context) {
        super();
        this.context = context;
        // Throws ClassCastException unless the application object is a MyApplication.
        app = (MyApplication) context.getApplicationContext();
        layoutInflater = LayoutInflater.from(context);
    }

    public MyMessageAdapter(Context context, ArrayList<UserMessage> msgList) {
        super();
        // Shares the caller's list instead of copying it.
        this.msgList = msgList;
        this.context = context;
        app = (MyApplication) context.getApplicationContext();
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when an earlier message is deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, android.view.ViewGroup parent) {
        ViewHolder holder;
        final UserMessage message = msgList.get(position);
        // Lookups and app.setTextFace run only for a new row; a recycled row takes its holder back
        // from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.my_message_item, null);
            holder.ivNewMsgFlag = (ImageView) convertView.findViewById(R.id.ivNewMsgFlag);
            holder.tvMsgContent = (TextView) convertView.findViewById(R.id.tvMsgContent);
            holder.tvDocLevel = (TextView) convertView.findViewById(R.id.tvDocLevel);
            holder.tvMsgTime = (TextView) convertView.findViewById(R.id.tvMsgTime);
            holder.rlMyMsgItem = (FrameLayout) convertView.findViewById(R.id.rlMyMsgItem);
            holder.delLayout = (TouchDelView) convertView.findViewById(R.id.del_layout);
            app.setTextFace(holder.rlMyMsgItem, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
        }
        holder.tvMsgContent.setText(message.title);
        holder.tvDocLevel.setText(message.content);

        try {
            // Each date is formatted and parsed back to midnight, so the checks below compare
            // calendar days. Example: a message from this morning parses to today 00:00, equals
            // today and shows its HH:mm:ss time; one from last week is before yesterday and shows
            // the full date.
            Date tDate = new SimpleDateFormat("yyyy年MM月dd日 ").parse(dateFormat.format(message.createDatetime).toString());
            Date yesterday = new SimpleDateFormat("yyyy年MM月dd日 ").parse(getDateOfYesterday());
            Date today = new SimpleDateFormat("yyyy年MM月dd日 ").parse(dateFormat.format(new Date()));

            // A date later than today shows the date, like one before yesterday.
            if (tDate.after(today) || tDate.before(yesterday)) {
                holder.tvMsgTime.setText(dateFormat.format((message.createDatetime)));

            } else if (tDate.equals(yesterday)) {
                holder.tvMsgTime.setText("昨天");

            } else if (tDate.equals(today)) {
                holder.tvMsgTime.setText(dateToday.format((message.createDatetime)));
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both branches set visibility because a reused row may still show the old message's dot.
        if (message.hasRead) {
            holder.ivNewMsgFlag.setVisibility(View.INVISIBLE);
        } else {
            holder.ivNewMsgFlag.setVisibility(View.VISIBLE);
        }

        // Rebinding on every call ties the recycled row's callbacks to the message it now shows.
        holder.delLayout.setDelListener(new OnDelListener() {
            @Override
            public void invokingUi(boolean isDel) {
                // The flag lives on the message, so the row's open state survives scrolling and
                // rebinding.
                message.showDelButton = isDel;
                if (isDel) {
                    optMsg(message);
                }
            }
        });
        // A final alias that the anonymous click handler can capture.
        final ViewHolder holder1 = holder;
        holder.delLayout.setClick(new ITouchClick() {
            @Override
            public void click() {
                // Hides the dot directly instead of redrawing the list, then opens the detail
                // screen with this message; unlike the hint list, showWebView is not set.
                message.hasRead = true;
                holder1.ivNewMsgFlag.setVisibility(View.INVISIBLE);
                MyMessageDetailActivity_.intent(context).myMessage(message).start();
            }
        });
        // The delete button view is created once per TouchDelView and reused; only its listener
        // changes per bind.
        View delView = holder.delLayout.getSlideViewRight();
        if (delView == null) {
            delView = View.inflate(context, R.layout.del_button_layout, null);
            holder.delLayout.setSlideViewRight(delView);
        }
        delView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: mid 7 yields BASE_URL followed by /messages/7.
                final String url = MyConstants.BASE_URL + String.format("/messages/%s", message.mid);
                Request request = new Request(url);
                request.setMethod(HttpMethod.Delete);

                Kit.logRequest(request.toString());

                MyApplication.getInstance().httpHelper.execute(request,
                        new HttpModelHandler<GetMessageResponse>() {

                            @Override
                            protected void onFailure(HttpException e, Response rsp) {
                                // A transport or HTTP error is only logged, and the message stays
                                // in the list.
                                Log.e("【Login】", "exception: " + e);
                            }

                            @Override
                            protected void onSuccess(GetMessageResponse response, Response rsp) {
                                Kit.logResponse(rsp.getString());
                                // The item is removed only once the server reports it deleted;
                                // failures are only logged and the row stays.
                                if (response.isSuccess()) {
                                    msgList.remove(message);
                                    notifyDataSetChanged();
                                }
                            }
                        });
            }
        });

        // Opens the row if its message wants the delete button and it is closed, or animates it
        // shut in the opposite case; a row already in the right state is left alone.
        if (message.showDelButton) {
            if (!holder.delLayout.isDel()) {
                holder.delLayout.slideDel();
            }
        } else {
            if (holder.delLayout.isDel()) {
                holder.delLayout.slideGoneDelAnim();
            }
        }
        return convertView;
    }

    /**
     * When mode is true, the given list replaces the current one by reference; when false, its
     * items are appended, so passing the same messages again duplicates them. Either way the list
     * redraws.
     */
    public void setData(boolean mode, ArrayList<UserMessage> msgList) {
        if (mode == true)
            this.msgList = msgList;
        else {
            this.msgList.addAll(msgList);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    public String getDateOfYesterday() {
        // Subtracts 86,400,000 ms (24 × 3600 × 1000, within int range) from now and formats the
        // result as a day string, which getView parses as yesterday.
        Calendar c = Calendar.getInstance();
        long l = c.getTimeInMillis() - 24 * 3600 * 1000;
        Date d = new Date(l);
        String s = dateFormat.format(d);

        return s;
    }

    /**
     * Holds a row's child views so that they are found only once per inflated row.
     */
    private class ViewHolder {
        ImageView ivNewMsgFlag;
        TextView tvMsgContent;
        TextView tvDocLevel;
        TextView tvMsgTime;
        FrameLayout rlMyMsgItem;
        TouchDelView delLayout;
    }

    /**
     * Clears showDelButton on every message except the given one, leaving at most one row flagged
     * open; the redraw makes getView close the others.
     */
    public void optMsg(UserMessage message) {
        for (UserMessage msg : msgList) {
            if (message != msg) {
                msg.showDelButton = false;
            }
        }
        notifyDataSetChanged();
    }

}
