/*
 * Backs a list of user messages and shows each one as a swipe-to-delete row. A row holds the
 * title, the content, a day-relative time, the date of the analysed data and an unread dot.
 * getView recycles rows through a ViewHolder stored in the view's tag, and on every call it
 * rebinds all listeners to the message now at that position. Each message's showDelButton flag is
 * the state that rows share: a swipe sets it, optMsg clears it on every other message and redraws,
 * and getView then slides each row to match. A tap marks the message read and opens the detail
 * screen with its web view enabled. The delete button sends an HTTP DELETE for that message.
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
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MyHintAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 until data arrives. The second constructor or setData(true,
     * ...) may replace it with the caller's own list.
     */
    private List<UserMessage> msgList = new ArrayList<UserMessage>();
    private MyApplication app;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Gives a day-level string with a trailing space. Parsing that output again with the same
     * pattern yields midnight of that day, which is how getView drops the time of day before
     * comparing.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 ");
    /**
     * Used only for messages created today, so the row shows just the clock time.
     */
    private SimpleDateFormat dateToday = new SimpleDateFormat("HH:mm:ss");

    public MyHintAdapter(Context context) {
        super();
        this.context = context;
        // The cast requires the application object to be MyApplication; any other Application
        // class throws ClassCastException here.
        app = (MyApplication) context.getApplicationContext();
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Stores a reference to the given list, not a copy, so later changes made through either side
     * are seen by the other.
     */
    public MyHintAdapter(Context context, List<UserMessage> msgList) {
        super();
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
        // The position serves as the id, so ids shift whenever a message above is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, android.view.ViewGroup parent) {
        ViewHolder holder;
        final UserMessage message = msgList.get(position);
        // Only a newly inflated row looks up its children and gets app.setTextFace; a recycled row
        // reuses the holder saved in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.msg_hint_layout, null);
            holder.ivNewMsgFlag = (ImageView) convertView.findViewById(R.id.ivNewMsgFlag);
            holder.tvMsgContent = (TextView) convertView.findViewById(R.id.tvMsgContent);
            holder.tvDocLevel = (TextView) convertView.findViewById(R.id.tvDocLevel);
            holder.tvMsgTime = (TextView) convertView.findViewById(R.id.tvMsgTime);
            holder.rlMyMsgItem = (FrameLayout) convertView.findViewById(R.id.rlMyMsgItem);
            holder.delLayout = (TouchDelView) convertView.findViewById(R.id.del_layout);
            holder.tvParserTv = (TextView) convertView.findViewById(R.id.tvParserDate);
            app.setTextFace(holder.rlMyMsgItem, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
        }
        holder.tvMsgContent.setText(message.title);
        holder.tvDocLevel.setText(message.content);
        try {
            // All three dates are formatted and parsed back, which cuts each one to midnight so
            // the comparisons below work by calendar day. Example: a message sent at 2 p.m.
            // yesterday becomes yesterday 00:00, equals yesterday and shows 昨天; one from three
            // days ago is before yesterday and shows its full date.
            Date tDate = new SimpleDateFormat("yyyy年MM月dd日 ").parse(dateFormat.format(message.createDatetime).toString());
            Date yesterday = new SimpleDateFormat("yyyy年MM月dd日 ").parse(getDateOfYesterday());
            Date today = new SimpleDateFormat("yyyy年MM月dd日 ").parse(dateFormat.format(new Date()));

            // A message dated after today shows its date, like one before yesterday.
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

        // Uses the same day format, so the analysed-data date sits between the two fixed phrases
        // with its trailing space.
        holder.tvParserTv.setText("分析结果来自于" + dateFormat.format(message.dateOfAnalyzedData) + "体温数据");

        // Visibility is set in both branches because a recycled row may still carry the last
        // message's dot.
        if (message.hasRead) {
            holder.ivNewMsgFlag.setVisibility(View.INVISIBLE);
        } else {
            holder.ivNewMsgFlag.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind so that a recycled row acts on its current message,
        // not the one it showed before.
        holder.delLayout.setDelListener(new OnDelListener() {
            @Override
            public void invokingUi(boolean isDel) {
                // Keeping the flag on the message preserves the open or closed state when the row
                // scrolls away and is bound again.
                message.showDelButton = isDel;
                if (isDel) {
                    optMsg(message);
                }
            }
        });
        // A final copy lets the anonymous click handler capture the holder.
        final ViewHolder holder1 = holder;
        holder.delLayout.setClick(new ITouchClick() {
            @Override
            public void click() {
                // Marks the message read and hides the dot at once, with no list redraw; the
                // detail screen receives this message object.
                message.hasRead = true;
                holder1.ivNewMsgFlag.setVisibility(View.INVISIBLE);

                MyMessageDetailActivity_.intent(context).showWebView(true).myMessage(message).start();
            }
        });
        // TouchDelView keeps the delete button view, so it is inflated once per row and only its
        // click listener is rebound.
        View delView = holder.delLayout.getSlideViewRight();
        if (delView == null) {
            delView = View.inflate(context, R.layout.del_button_layout, null);
            holder.delLayout.setSlideViewRight(delView);
        }
        delView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: a message whose mid is 42 gives BASE_URL followed by /messages/42.
                final String url = MyConstants.BASE_URL + String.format("/messages/%s", message.mid);
                Request request = new Request(url);
                request.setMethod(HttpMethod.Delete);

                Kit.logRequest(request.toString());

                MyApplication.getInstance().httpHelper.execute(request,
                        new HttpModelHandler<GetMessageResponse>() {

                            @Override
                            protected void onFailure(HttpException e, Response rsp) {
                                // Transport or HTTP errors are only logged under this tag; the
                                // list is left as it is.
                                Log.e("【Login】", "exception: " + e);
                            }

                            @Override
                            protected void onSuccess(GetMessageResponse response, Response rsp) {
                                Kit.logResponse(rsp.getString());
                                // The row is removed once the server reports the message deleted;
                                // a failed delete is only logged and the row stays.
                                if (response.isSuccess()) {
                                    msgList.remove(message);
                                    notifyDataSetChanged();
                                }
                            }
                        });
            }
        });

        // Brings the row's slide state in line with the flag. It opens a closed row whose message
        // wants the button and closes an open row with animation. When the state already matches,
        // nothing happens.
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
     * When mode is true, the given list is swapped in by reference; when false, its items are
     * appended, so adding the same messages twice shows them twice. The view redraws in both
     * cases.
     */
    public void setData(boolean mode, List<UserMessage> msgList) {
        if (mode == true)
            this.msgList = msgList;
        else {
            this.msgList.addAll(msgList);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    public String getDateOfYesterday() {
        Calendar c = Calendar.getInstance();
        long l = c.getTimeInMillis() - 24 * 3600 * 1000;
        Date d = new Date(l);
        String s = dateFormat.format(d);

        return s;
    }

    /**
     * Caches a row's child views so that findViewById runs only once per inflated row.
     */
    private class ViewHolder {
        ImageView ivNewMsgFlag;
        TextView tvMsgContent;
        TextView tvDocLevel;
        TextView tvMsgTime;
        TextView tvParserTv;
        FrameLayout rlMyMsgItem;
        TouchDelView delLayout;
    }

    /**
     * Clears the delete flag on every other message, so at most one row keeps its button open; the
     * given message keeps its own flag. The redraw then lets getView slide each row to match.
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
