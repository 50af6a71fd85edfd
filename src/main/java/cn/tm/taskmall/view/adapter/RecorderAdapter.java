/*
 * Shows recorded voice clips as rows labelled with their 1-based number and rounded length in
 * seconds. Tapping a label plays the clip, and the row buttons move a clip up or down one place or
 * delete it. Every edit changes the list given to the constructor in place and then calls
 * notifyDataSetChanged. Playback goes through the static AudioPlayer, and the viewanim field
 * tracks which label runs the playing animation, so starting another clip first stops the previous
 * one. In AnswersDetailActivity the record button is disabled once five clips exist and re-enabled
 * after a delete leaves fewer than five.
 */
package cn.tm.taskmall.view.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.AnswersDetailActivity;
import cn.tm.taskmall.entity.Recorder;
import cn.tm.taskmall.util.AudioPlayer;
import cn.tm.taskmall.util.DecimalMath;

import java.io.IOException;
import java.util.List;

/**
 * 录音
 */
public class RecorderAdapter extends ArrayAdapter<Recorder> {
    /**
     * The label whose animated background is running, or null; it is shared by all rows, so only
     * one clip animates at a time.
     */
    private TextView viewanim;
    private List<Recorder> mDatas;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Derived from screen width in the constructor, e.g. a 1080 px wide screen gives 162 px
     * minimum and 756 px maximum.
     */
    private int mMinItemWith;// 设置对话框的最大宽度和最小宽度
    private int mMaxItemWith;
    /**
     * 不为null时隐藏置顶、置底和删除按钮
     */
    private String status;

    /**
     * Does not notify, so the new status takes effect on the next getView pass.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public RecorderAdapter(Context context, List<Recorder> datas, String status) {
        // Passes -1 as the layout because getView inflates item_voice itself; the superclass holds
        // the same list, so getItem(position) and mDatas.get(position) return the same entry.
        super(context, -1, datas);
        mDatas = datas;
        this.context = context;
        this.status = status;
        inflater = LayoutInflater.from(context);
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wManager.getDefaultDisplay().getMetrics(outMetrics);
        mMaxItemWith = (int) (outMetrics.widthPixels * 0.7f);
        mMinItemWith = (int) (outMetrics.widthPixels * 0.15f);// 设置对话框的最大宽度和最小宽度
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_voice, parent, false);
            holder = new ViewHolder();
            holder.seconds = (TextView) convertView.findViewById(R.id.recorder_time);
            holder.top = (ImageView) convertView.findViewById(R.id.iv_top);
            holder.bottom = (ImageView) convertView.findViewById(R.id.iv_bottom);
            holder.del = (ImageView) convertView.findViewById(R.id.iv_del);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // All four listeners are replaced on every bind so each holds this row's holder and
        // current position.
        holder.seconds.setOnClickListener(new MyPlayVoiceListener(holder, position, "PLAY"));
        holder.top.setOnClickListener(new MyPlayVoiceListener(holder, position, "TOP"));
        holder.bottom.setOnClickListener(new MyPlayVoiceListener(holder, position, "BOTTOM"));
        holder.del.setOnClickListener(new MyPlayVoiceListener(holder, position, "DEL"));

        // Only disables the button here; it is turned back on in the DEL branch of the click
        // handler.
        if ((context instanceof AnswersDetailActivity)&&mDatas.size() >= 5) {
            ((AnswersDetailActivity) context).recordButton.setEnabled(false);
            ((AnswersDetailActivity) context).recordButton.setAvailable(false);
        }

        // Enabled state is set in both branches because rows are recycled and would otherwise keep
        // another clip's lock.
        if (getItem(position).getStatus() != null) {
            holder.top.setEnabled(false);
            holder.bottom.setEnabled(false);
            holder.del.setEnabled(false);
        } else {
            holder.top.setEnabled(true);
            holder.bottom.setEnabled(true);
            holder.del.setEnabled(true);
        }
        //判断置顶和置底是否可用
        if (position <= 0) {
            holder.top.setEnabled(false);
        } else if (position >= mDatas.size() - 1) {
            holder.bottom.setEnabled(false);
        }

        //显示置顶-置底-删除
        if (status != null) {
            holder.top.setVisibility(View.INVISIBLE);
            holder.bottom.setVisibility(View.INVISIBLE);
            holder.del.setVisibility(View.GONE);
        } else {
            holder.top.setVisibility(View.VISIBLE);
            holder.bottom.setVisibility(View.VISIBLE);
            holder.del.setVisibility(View.VISIBLE);
        }

        // For example, position 2 with time 3.6 gives "语音3   4s"; a time of 0 or less shows only
        // the number.
        String text = "语音" + (position + 1) + "   ";
        if (getItem(position).getTime() > 0) {
            text += Math.round(getItem(position).getTime()) + "s";
        }
        holder.seconds.setText(text);
        return convertView;
    }

    class ViewHolder {
        TextView seconds;//语音
        ImageView top;//置顶
        ImageView bottom;//置底
        ImageView del;//删除
    }

    /**
     * One listener class serves all four buttons, and the type string chosen in getView picks the
     * action.
     */
    class MyPlayVoiceListener implements View.OnClickListener {
        private ViewHolder holder;
        private int position;
        private String type;

        public MyPlayVoiceListener(ViewHolder holder, int position, String type) {
            this.holder = holder;
            this.position = position;
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            if (type.equals("PLAY")) {
                // Stops the previous clip's sound and animation before starting, so tapping the
                // same label again restarts it.
                if (viewanim != null) {
                    viewanim.setBackgroundResource(R.drawable.item_voice);
                    AudioPlayer.pause();
                    viewanim = null;
                }

                viewanim = holder.seconds;
                viewanim.setBackgroundResource(R.drawable.play);
                AnimationDrawable draw = (AnimationDrawable) viewanim.getBackground();
                draw.start();

                // A temporary player is used only to read the clip's duration, and the finally
                // block releases it. A duration of 4200 ms times 0.001 stores 4.2, which later
                // shows as "4s". On any exception the stored time stays unchanged and playback is
                // still tried below.
                android.media.MediaPlayer player = new android.media.MediaPlayer();
                try {
                    player.setDataSource(mDatas.get(position).getFilePathString());
                    player.prepare();
                    //获取本地音频时长（毫秒），换算为秒
                    int seconds = player.getDuration() ;
                    Recorder recorder = getItem(position);
                    recorder.setTime((float) DecimalMath.multiply2(seconds , 0.001));
                    mDatas.set(position, recorder);
                    notifyDataSetChanged();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    player.release();
                }
                // On completion it resets whichever label viewanim points to at that moment.
                AudioPlayer.play(mDatas.get(position).getFilePathString(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AudioPlayer.pause();
                        viewanim.setBackgroundResource(R.drawable.item_voice);
                    }
                });
            } else if (type.equals("TOP")) {
                // Removing and then inserting one place earlier swaps the clip with the one before
                // it: tapping top on C in [A,B,C] gives [A,C,B].
                if (position > 0) {
                    AudioPlayer.pause();
                    Recorder obj = mDatas.get(position);
                    mDatas.remove(position);
                    mDatas.add(position - 1, obj);
                    notifyDataSetChanged();
                }
            } else if (type.equals("BOTTOM")) {
                // Same swap the other way: tapping bottom on A in [A,B,C] gives [B,A,C].
                if (position < mDatas.size() - 1) {
                    AudioPlayer.pause();
                    Recorder obj = mDatas.get(position);
                    mDatas.remove(position);
                    mDatas.add(position + 1, obj);
                    notifyDataSetChanged();
                }
            } else if (type.equals("DEL")) {
                // Playback is paused before the list shrinks. Rows after the removed one shift up
                // one place and are renumbered on redraw.
                AudioPlayer.pause();
                mDatas.remove(position);
                notifyDataSetChanged();
                // Turns the record button back on once a delete leaves fewer than five clips.
                if((context instanceof AnswersDetailActivity)&&mDatas.size() < 5) {
                    ((AnswersDetailActivity) context).recordButton.setEnabled(true);
                }
            }
        }
    }
}
