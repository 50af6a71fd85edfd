/*
 * Builds the rows of a task list for a ListView, binding each TaskAll from a caller-supplied list
 * onto a recycled row layout. getView inflates a row once, caches its child views in a ViewHolder
 * kept in the view's tag, resets a few shared fields, and hands off to showItem. showItem restores
 * a default layout and then branches on the task's type code and status to hide views, set texts,
 * color spans and a type icon. Because rows are recycled, these resets undo whatever a previous
 * row's branch changed. Behaviour also depends on the context's Activity class: MainActivity,
 * SearchActivity, MyParticipationActivity and BaseActivity each enable different user lookups,
 * labels or badges.
 */
package cn.tm.taskmall.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.activity.BaseActivity;
import cn.tm.taskmall.activity.DataApplication;
import cn.tm.taskmall.activity.DialogActivity;
import cn.tm.taskmall.activity.MainActivity;
import cn.tm.taskmall.activity.MyParticipationActivity;
import cn.tm.taskmall.activity.SearchActivity;
import cn.tm.taskmall.util.DecimalMath;
import cn.tm.taskmall.util.DateUtils;
import cn.tm.taskmall.entity.TaskAll;
import cn.tm.taskmall.entity.Users;
import cn.tm.taskmall.view.CircleImageView;
import cn.tm.taskmall.view.EllipsizingTextView;

import com.lidroid.xutils.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 
 * 参与任务listview适配器
 */
@SuppressLint("NewApi")
public class ParticipationAdapter extends BaseAdapter
{
    /**
     * Backing list, shared by reference with the caller. getCount and getView read it directly, so
     * it must be non-null, and a change to it only appears after the adapter is told to redraw.
     */
    private List<TaskAll> mTaskAlls;
    
    /**
     * Used to inflate rows and load resources, and tested with instanceof to pick per-screen
     * behaviour. The delete click casts it to BaseActivity, so on screens where that button can
     * show it must be a BaseActivity.
     */
    private Context context;
    
    public ParticipationAdapter(Context context, List<TaskAll> mTaskAlls)
    {
        super();
        this.context = context;
        // Goes through setData so the constructor and later refreshes store the list the same way.
        setData(mTaskAlls);
    }
    
    /**
     * 刷新数据
     */
    public void setData(List<TaskAll> mTaskAlls)
    {
        // Only swaps the reference and does not call notifyDataSetChanged, so a caller replacing
        // the list must call it for the ListView to rebind rows.
        this.mTaskAlls = mTaskAlls;
    }
    
    @Override
    public int getCount()
    {
        // Row count is the list size; a null list throws NullPointerException here.
        return mTaskAlls.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        // Returns null for every position, so tasks are only reachable through getView's own
        // lookup into mTaskAlls.
        return null;
    }
    
    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0; row identity is not tracked through ids.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // Child views are looked up only for a fresh row; a recycled row reuses the holder from
        // its tag, which avoids repeated findViewById calls.
        if (convertView == null)
        {
            // Inflated without a parent, so the ListView attaches the row itself.
            convertView = View.inflate(context, R.layout.item_taskall, null);
            holder = new ViewHolder();
            holder.nickImg = (CircleImageView)convertView.findViewById(R.id.iv_nikeimage);
            holder.mNickImg = (LinearLayout)convertView.findViewById(R.id.ll_nickimg);
            holder.mAnswersStatusLayout = (LinearLayout)convertView.findViewById(R.id.ll_answers_status);
            holder.del = (ImageView)convertView.findViewById(R.id.iv_del);
            holder.answersStatusImg = (ImageView)convertView.findViewById(R.id.iv_answers_status);
            holder.locationTip = (TextView)convertView.findViewById(R.id.tv_location_tip);
            holder.taskTitle = (TextView)convertView.findViewById(R.id.tv_tasktitle);
            holder.questionNumber = (TextView)convertView.findViewById(R.id.tv_questionnumber);
            holder.questionNumberLayout = (LinearLayout)convertView.findViewById(R.id.ll_question_number);
            holder.reward = (TextView)convertView.findViewById(R.id.tv_reward);
            holder.selNum = (TextView)convertView.findViewById(R.id.tv_sel_num);
            holder.location = (TextView)convertView.findViewById(R.id.tv_location);
            holder.time = (TextView)convertView.findViewById(R.id.tv_time);
            holder.startlocation = (TextView)convertView.findViewById(R.id.tv_startlocation);
            holder.stoplocation = (TextView)convertView.findViewById(R.id.tv_stoplocation);
            holder.taskDesc = (EllipsizingTextView)convertView.findViewById(R.id.tv_taskdesc);
            holder.mLocation = (LinearLayout)convertView.findViewById(R.id.ll_location);
            holder.mStartLocation = (LinearLayout)convertView.findViewById(R.id.ll_startLocation);
            holder.mStopLocation = (LinearLayout)convertView.findViewById(R.id.ll_stopLocation);
            holder.mTime = (LinearLayout)convertView.findViewById(R.id.ll_time);
            holder.finished = (ImageView)convertView.findViewById(R.id.iv_finished);
            // Stores the holder so the else branch can recover it when this view returns as
            // convertView.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        // position runs from 0 to getCount() - 1, so get stays in range as long as the list is not
        // changed between getCount and getView.
        TaskAll taskAll = mTaskAlls.get(position);
        // Title color follows status: INPROGRESS gets the unread color and FINISHED the light
        // color; other statuses set no title color here.
        if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
        {
            holder.taskTitle.setTextColor(context.getResources().getColor(R.color.unread));
            holder.taskDesc.setTextColor(context.getResources().getColor(R.color.unread));
        }
        else if (taskAll.status != null && taskAll.status.equals("FINISHED"))
        {
            holder.taskTitle.setTextColor(context.getResources().getColor(R.color.light_textcolor));
            holder.taskDesc.setTextColor(context.getResources().getColor(R.color.light_textcolor));
        }
        // Resets what the ASKING branch changes (answer status layout, location label text and
        // visibility), so a row recycled from a question does not carry those into another type.
        holder.mAnswersStatusLayout.setVisibility(View.GONE);
        holder.locationTip.setText("地点：");
        holder.locationTip.setVisibility(View.VISIBLE);
        holder.location.setVisibility(View.VISIBLE);
        // All type-specific binding happens in showItem.
        showItem(holder, taskAll);
        
        return convertView;
    }
    
    /**
     * 显示Item
     * 
     * @param holder 列表项的控件
     * @param taskAll 任务数据
     */
    private void showItem(ViewHolder holder, TaskAll taskAll)
    {
        // A null task binds nothing beyond getView's resets.
        if (taskAll != null)
        {
            // Default layout for every type: location rows, time and reward shown; avatar, corner
            // badge and delete button hidden. The type branches below only override from this
            // state.
            holder.mNickImg.setVisibility(View.GONE);
            holder.mStartLocation.setVisibility(View.VISIBLE);
            holder.mStopLocation.setVisibility(View.VISIBLE);
            holder.mLocation.setVisibility(View.VISIBLE);
            holder.finished.setVisibility(View.GONE);
            holder.mTime.setVisibility(View.VISIBLE);
            holder.reward.setVisibility(View.VISIBLE);
            holder.del.setVisibility(View.GONE);
            // 问题数量
            holder.questionNumber.setVisibility(View.VISIBLE);
            holder.questionNumberLayout.setVisibility(View.VISIBLE);
            // Colors are reset too, because the ASKING branch recolors questionNumber and
            // taskDesc.
            holder.questionNumber.setTextColor(context.getResources().getColor(R.color.light_textcolor));
            holder.taskDesc.setTextColor(context.getResources().getColor(R.color.dark_textcolor));
            holder.reward.setTextColor(context.getResources().getColor(R.color.light_textcolor));
            // A single-line title with end ellipsis is the default; ASKING switches to two lines.
            holder.taskTitle.setSingleLine(true);
            holder.taskTitle.setEllipsize(TextUtils.TruncateAt.END);
            holder.taskTitle.setText(taskAll.title);
            // Falls back to the discription field when description is null or empty;
            // TextUtils.isEmpty covers both.
            if (!TextUtils.isEmpty(taskAll.description))
            {
                holder.taskDesc.setText(taskAll.description);
            }
            else
            {
                holder.taskDesc.setText(taskAll.discription);
            }
            // Clears the horizontal padding the closed-question button state adds.
            holder.questionNumber.setPadding(0, 0, 0, 0);
            String reawrdStr = "";
            // These four types show actualAward and all others show award. Either is multiplied by
            // 0.01 before DecimalMath.format2, so a stored 1250 becomes 12.5 before formatting.
            if (taskAll.type != null
                && (taskAll.type.equals("ONLINEBOOST") || taskAll.type.equals("ECOMMERCE") || taskAll.type.equals("ASKING")
                    ||"INQUIRY".equals(taskAll.type) ))
            {
                reawrdStr = "报酬：" + DecimalMath.format2(DecimalMath.multiply2(taskAll.actualAward, 0.01)) + "元";
            }
            else
            {
                reawrdStr = "报酬：" + DecimalMath.format2(DecimalMath.multiply2(taskAll.award, 0.01)) + "元";
            }
            if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
            {
                // For INPROGRESS only the amount is colored. The two-character label puts the
                // full-width colon at index 2, so the span starts at 3, and it ends at length - 1,
                // leaving out the final unit character. For an 8-character string the span covers
                // indices 3 to 6.
                SpannableStringBuilder builder = new SpannableStringBuilder(reawrdStr);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.personal_money));
                builder.setSpan(
                    redSpan,
                    reawrdStr.indexOf("：") + 1,
                    ((reawrdStr.length() - 1) < 0 ? 0 : reawrdStr.length() - 1),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.reward.setText(builder);
            }
            else
            {
                holder.reward.setText(reawrdStr);
            }
            // Stays null for any type no branch matches, in which case the title's compound
            // drawable is cleared further down.
            Drawable icon = null;
            if (taskAll.type != null && taskAll.type.equals("INQUIRY"))
            {
                //如果是问卷调查,隐藏所有地点和时间
                // 底部第一栏
                holder.mStartLocation.setVisibility(View.GONE);
                // INQUIRY hides every location and time row and shows the question count in the
                // lower right box.
                holder.mStopLocation.setVisibility(View.GONE);
                holder.mLocation.setVisibility(View.GONE);
                
                // 底部
                holder.mTime.setVisibility(View.GONE);
                
                // 右下角文本框
                String numString = "题数：" + taskAll.questionNum;
                holder.questionNumber.setText(numString);
                // Every type picks its plain icon for INPROGRESS and the _2 variant for any other
                // status, null included.
                if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
                {
                    icon = context.getResources().getDrawable(R.drawable.icon_1);
                }
                else
                {
                    icon = context.getResources().getDrawable(R.drawable.icon_1_2);
                }
            }
            else if (taskAll.type != null && taskAll.type.equals("COMPREHENSION"))
            {
                // 职业调查
                // 整体布局
                // 底部第一栏
                holder.questionNumber.setVisibility(View.GONE);
                // COMPREHENSION hides the question count, location and time rows, leaving title,
                // description and reward.
                holder.questionNumberLayout.setVisibility(View.GONE);
                holder.mLocation.setVisibility(View.GONE);
                
                // 底部
                holder.mTime.setVisibility(View.GONE);
                
                holder.mStartLocation.setVisibility(View.GONE);
                holder.mStopLocation.setVisibility(View.GONE);
                if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
                {
                    icon = context.getResources().getDrawable(R.drawable.icon_2);
                }
                else
                {
                    icon = context.getResources().getDrawable(R.drawable.icon_2_2);
                }
            }
            else if (taskAll.type != null && taskAll.type.equals("OFFLINEBOOST"))
            {
                // 地推
                // 整体布局
                // 底部第一栏
                holder.questionNumber.setVisibility(View.GONE);
                // OFFLINEBOOST hides the question count and the start and stop rows, but keeps the
                // single location row and the time row.
                holder.questionNumberLayout.setVisibility(View.GONE);
                // 底部第二栏
                holder.mStartLocation.setVisibility(View.GONE);
                holder.mStopLocation.setVisibility(View.GONE);
                // 底部第三栏
                if (taskAll.city != null)
                {
                    // A null city shows a fixed default text instead.
                    holder.location.setText(taskAll.city);
                }
                else
                {
                    holder.location.setText("全国");
                }
                // startTime and stopTime are epoch milliseconds. They are formatted first and then
                // passed through DateUtils.formatDate.
                String startDate = longToDate(taskAll.startTime);
                String stopDate = longToDate(taskAll.stopTime);
                startDate = DateUtils.formatDate(startDate, true);
                stopDate = DateUtils.formatDate(stopDate, true);
                holder.time.setText(startDate + " 至 " + stopDate);
                if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
                {
                    icon = context.getResources().getDrawable(R.drawable.icon_3);
                }
                else
                {
                    icon = context.getResources().getDrawable(R.drawable.icon_3_2);
                }
            }
            else if ((taskAll.type != null && taskAll.type.equals("ONLINEBOOST")) || ("ECOMMERCE".equals(taskAll.type)))
            {
                // 效果推广，应用推广
                // 效果推广
                // 整体布局
                // 底部第一栏
                holder.questionNumber.setVisibility(View.GONE);
                // ONLINEBOOST and ECOMMERCE hide the question count, start, stop and location
                // rows, so only the time row remains at the bottom.
                holder.questionNumberLayout.setVisibility(View.GONE);
                // 底部第二栏
                holder.mStartLocation.setVisibility(View.GONE);
                holder.mStopLocation.setVisibility(View.GONE);
                // 底部第三栏
                holder.mLocation.setVisibility(View.GONE);
                // Sets description directly, replacing the discription fallback applied earlier in
                // showItem.
                holder.taskDesc.setText(taskAll.description);
                // 底部第四栏
                String date = longToDate(taskAll.stopTime);
                date = DateUtils.formatDate(date, true);
                // Only stopTime is shown for these types, formatted the same two-step way as the
                // offline range.
                holder.time.setText(date);
                if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
                {
                    // type is non-null here because the branch condition already matched
                    // ONLINEBOOST or ECOMMERCE.
                    if (taskAll.type.equals("ECOMMERCE"))
                    {
                        //校园电商
                        icon = context.getResources().getDrawable(R.drawable.icon_7);
                    }
                    else
                    {
                        //在线推广
                        icon = context.getResources().getDrawable(R.drawable.icon_4);
                    }
                    
                }
                else
                {
                	if (taskAll.type.equals("ECOMMERCE"))
                    {
                        //校园电商
                        icon = context.getResources().getDrawable(R.drawable.icon_7_2);
                    }
                    else
                    {
                        //在线推广
                        icon = context.getResources().getDrawable(R.drawable.icon_4_2);
                    }
                }
            }
            else if (taskAll.type != null && taskAll.type.equals("ASKING"))
            {
                // 咨询
                // 整体布局
                // 底部第一栏
                holder.questionNumber.setVisibility(View.VISIBLE);
                // ASKING keeps the question count box, reused below for the reward or a view
                // button. It shows the avatar and the answer status layout and hides start, stop,
                // location and time until the status checks below turn some of them back on.
                holder.questionNumberLayout.setVisibility(View.VISIBLE);
                // 底部第二栏
                holder.mStartLocation.setVisibility(View.GONE);
                holder.mStopLocation.setVisibility(View.GONE);
                // 底部第三栏
                holder.mLocation.setVisibility(View.GONE);
                holder.mNickImg.setVisibility(View.VISIBLE);
                // 底部第四栏
                holder.mTime.setVisibility(View.GONE);
                
                holder.finished.setVisibility(View.GONE);
                holder.mAnswersStatusLayout.setVisibility(View.VISIBLE);
                holder.del.setVisibility(View.GONE);
                holder.questionNumber.setTextColor(context.getResources().getColor(R.color.general));
                // A transparent background is the default; only the closed-question button state
                // on MainActivity or SearchActivity paints it.
                holder.questionNumber.setBackgroundColor(Color.TRANSPARENT);
                //只有“未开始”或“已取消”的才显示删除按钮，否则不显示删除按钮
                if (taskAll.status != null && "EDITING".equals(taskAll.status) || "CANCELED".equals(taskAll.status))
                {
                    // EDITING or CANCELED: the delete button replaces the answer status layout. A
                    // CANCELED row gets the layout back near the end of this branch with the
                    // canceled image.
                    holder.mAnswersStatusLayout.setVisibility(View.GONE);
                    holder.del.setVisibility(View.VISIBLE);
                    // The listener captures this row's taskAll and is attached only here. A
                    // recycled delete button may still hold an earlier listener, but showItem
                    // hides the button at its start unless this branch shows it again.
                    holder.del.setOnClickListener(new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            
                            // Opens DialogActivity for result with request code 1, passing the
                            // task id and fixed type markers; a status extra is added only for
                            // CANCELED tasks. The cast needs context to be a BaseActivity when
                            // this is clicked.
                            Intent intent = new Intent(context, DialogActivity.class);
                            intent.putExtra("type", "Del");
                            intent.putExtra("desc", "确定要删除这个问题吗？删除后无法找回的哦！");
                            intent.putExtra("taskId", taskAll.id);
                            intent.putExtra("delType", "EXECUTORS");
                            intent.putExtra("taskType", "ASKING");
                            if ("CANCELED".equals(taskAll.status))
                            {
                                intent.putExtra("status", "CANCELED");
                            }
                            ((BaseActivity)context).startActivityForResult(intent, 1);
                        }
                    });
                }
                else if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
                {
                    // INPROGRESS shows the committed status image in the answer status layout.
                    holder.answersStatusImg.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.participation_commit_status));
                }
                
                //待审核，正在招募中 ，待接单，取消中 ，的悬赏问答
                if (taskAll.status != null && "EDITING".equals(taskAll.status) || "INPROGRESS".equals(taskAll.status)
                    || "OPENED".equals(taskAll.status) || "CANCELING".equals(taskAll.status))
                {
                    // Reached for EDITING, INPROGRESS, OPENED or CANCELING; equals on a constant
                    // already returns false for null. OPENED marks the answer layout INVISIBLE,
                    // and isTop YES picks the pinned icon, the only way an ASKING row gets a title
                    // icon.
                    if (taskAll.status != null && "OPENED".equals(taskAll.status))
                    {
                        holder.mAnswersStatusLayout.setVisibility(View.INVISIBLE);
                        //可能有置顶
                        if("YES".equals(taskAll.isTop))
                        {
                            icon = context.getResources().getDrawable(R.drawable.answers_zhiding);
                        }
                    }
                    // Pending questions reuse the location row for the participant count and make
                    // the reward text INVISIBLE, so it keeps its space.
                    holder.mLocation.setVisibility(View.VISIBLE);
                    holder.reward.setVisibility(View.INVISIBLE);
                    holder.locationTip.setText("已参与人数：");
                    holder.location.setText(taskAll.answerNum + "人");
                    // The label and the count are both colored dark.
                    holder.location.setTextColor(context.getResources().getColor(R.color.dark_textcolor));
                    holder.locationTip.setTextColor(context.getResources().getColor(R.color.dark_textcolor));
                }
                else if (taskAll.status != null && "FINISHED".equals(taskAll.status) || "CANCELED".equals(taskAll.status)
                    || "CLOSED".equals(taskAll.status) || "UNCANCELED".equals(taskAll.status))//已结束、已取消、已关闭或不同意取消的悬赏问答
                {
                    // Reached for FINISHED, CANCELED, CLOSED or UNCANCELED. Instead of money, the
                    // reward view shows how answers can be seen, chosen by showType (PUBLIC, PAY,
                    // anything else) with its own color. showType must be non-null here.
                    holder.mLocation.setVisibility(View.VISIBLE);
                    if (taskAll.showType.equals("PUBLIC"))
                    {
                        holder.reward
                            .setText(setTextColor("公开回答", 0, "公开回答".length(), context.getResources().getColor(R.color.nodataTip)));
                    }
                    else if (taskAll.showType.equals("PAY"))
                    {
                        holder.reward.setText(setTextColor("付费可见",
                                                                   0,
                                                                   "付费可见".length(),
                                                                   context.getResources().getColor(R.color.personal_money)));
                    }
                    else
                    {
                        holder.reward.setText(setTextColor("私密问答", 0, "私密问答".length(), Color.parseColor("#1fb6ff")));
                    }
                    // The participant label and count are shown again, except that CLOSED hides
                    // both.
                    holder.locationTip.setText("已参与人数：");
                    holder.location.setText(taskAll.answerNum + "人");
                    //关闭的悬赏问题隐藏完成人数布局
                    if ("CLOSED".equals(taskAll.status))
                    {
                        holder.locationTip.setVisibility(View.GONE);
                        holder.location.setVisibility(View.GONE);
                    }
                }
                // 右下角文本框
                if (context instanceof MainActivity||context instanceof SearchActivity)
                {
                    // 在首页界面的悬赏问答，显示是按钮状态。可查看，付费可查看，
                    // 非首页界面问答信息页显示为付费回答，公开回答、私密问答字样、
                    if (taskAll.status != null && taskAll.status.equals("CLOSED"))
                    {
                        // Hides the answer status, puts the view count in selNum, and resets the
                        // reward to actualAward, replacing the showType label set above.
                        holder.mAnswersStatusLayout.setVisibility(View.GONE);
                        String number = "查看过：" + taskAll.viewNum + "人";
                        String reawrdStr1 = "报酬：" + DecimalMath.format2(DecimalMath.multiply2(taskAll.actualAward, 0.01)) + "元";
                        holder.reward.setText(reawrdStr1);
                        holder.selNum.setText(number);
                        // Horizontal padding gives the label room inside its painted background;
                        // showItem clears it at the start of the next bind.
                        holder.questionNumber.setPadding((int)context.getResources().getDimension(R.dimen.x10),
                                                        0,
                                                        (int)context.getResources().getDimension(R.dimen.x10),
                                                        0);
                        // Looks up the current user through BaseActivity.getUsers first. The
                        // MainActivity branch only runs when the context is a MainActivity that is
                        // not a BaseActivity.
                        Users user = null;
                         if(context instanceof BaseActivity)
                         { 
                        	 user = ((BaseActivity) context).getUsers((BaseActivity) context);
                         }
                        else if(context instanceof MainActivity)
                        {
                        	DataApplication application = (DataApplication)((MainActivity)context).getApplication();
                        	user = application.getCurrentUser();
                        }
                        // A placeholder user keeps user.id non-null for the publisher comparisons
                        // below.
                        if(user==null)
                        {
                        	user = new Users();
                        	user.id = "";
                        }
                        
                        // For a showType other than PUBLIC or PAY the text stays empty and the
                        // background stays transparent from the default above.
                        String textStr = "";
                        if (taskAll.showType.equals("PUBLIC"))
                        {
                            //如果不是自己发的悬赏问答，显示为“免费看”，否则显示为“点击查看”
                            if(user.id.equals(taskAll.publisher))
                            {
                                textStr = "点击查看";
                                holder.questionNumber.setBackgroundColor(context.getResources()
                                                                                .getColor(R.color.personal_money));
                            }
                            else
                            {
                                textStr = "免费看";
                                holder.questionNumber.setBackgroundColor(context.getResources()
                                                                                .getColor(R.color.nodataTip));
                            }
                        }
                        else if (taskAll.showType.equals("PAY"))
                        {
                            //如果问答信息中的isViewed为YES或者isAdopted为YES时，此按钮点击事件为点击查看。
                            //否则判断是否是自己发的此悬赏问答，如果是自己发布的，此按钮点击事件为点击查看，
                            //如果不是自己发布的，显示为一元涨姿势
                            if("YES".equals(taskAll.isViewed)||"YES".equals(taskAll.isAdopted)
                                            ||user.id.equals(taskAll.publisher))
                            {
                                textStr = "点击查看";
                            }
                            else
                            {
                                textStr = "一元涨姿势";
                            }
                            holder.questionNumber.setBackgroundColor(context.getResources()
                                                                            .getColor(R.color.personal_money));
                        }
                        holder.questionNumber.setTextColor(context.getResources().getColor(R.color.write));
                        holder.questionNumber.setText(textStr);
                    }
                    else
                    {
                        // This span runs to reawrdStr.length(), so unlike the INPROGRESS reward
                        // span it also colors the final unit character.
                        holder.questionNumber.setText(setTextColor(reawrdStr,
                                                                   reawrdStr.indexOf("：") + 1,
                                                                   reawrdStr.length(),
                                                                   context.getResources().getColor(
                                                                       R.color.personal_money)));
                        holder.questionNumber.setTextColor(context.getResources().getColor(R.color.dark_textcolor));
                    }
                }
                else
                {
                    // Screens other than MainActivity and SearchActivity always show the colored
                    // reward in this box.
                    holder.questionNumber.setText(setTextColor(reawrdStr,
                                                               reawrdStr.indexOf("：") + 1,
                                                               reawrdStr.length(),
                                                               context.getResources().getColor(R.color.personal_money)));
                    holder.questionNumber.setTextColor(context.getResources().getColor(R.color.dark_textcolor));
                }
                // Questions use the general description color and apply the description or
                // discription fallback again after recoloring.
                holder.taskDesc.setTextColor(context.getResources().getColor(R.color.general));
                if (!TextUtils.isEmpty(taskAll.description))
                {
                    holder.taskDesc.setText(taskAll.description);
                }
                else
                {
                    holder.taskDesc.setText(taskAll.discription);
                }
                // The title gets a bracketed type label, and the colored span covers
                // typeName.length() + 2 characters. A two-character typeName gives endPosition 4,
                // coloring the label and both brackets; a null typeName gives empty brackets and
                // endPosition 2.
                String titleStr = "";
                int endPosition = 0;
                if (taskAll.typeName == null)
                    titleStr = "[]" + taskAll.title;
                else
                    titleStr = "[" + taskAll.typeName + "]" + taskAll.title;
                // 给[]加颜色
                if (taskAll.typeName == null)
                    endPosition = 2;
                else
                    endPosition = taskAll.typeName.length() + 2;
                holder.taskTitle
                    .setText(setTextColor(titleStr, 0, endPosition, context.getResources().getColor(R.color.nodataTip)));
                // Questions allow up to two title lines instead of the single-line default.
                holder.taskTitle.setSingleLine(false);
                holder.taskTitle.setEllipsize(TextUtils.TruncateAt.END);
                holder.taskTitle.setMaxLines(2);
                // The avatar is shown only when isAnonymity is exactly NO; any other value, null
                // included, shows the anonymous image.
                if ("NO".equals(taskAll.isAnonymity))
                {
                    if (taskAll.portrait != null)
                    {
                        // A new BitmapUtils is created on each bind; a failed load falls back to
                        // the default portrait.
                        BitmapUtils bitmapUtils = new BitmapUtils(context);
                        bitmapUtils.configDefaultLoadFailedImage(R.drawable.head_portrait);
                        bitmapUtils.display(holder.nickImg, taskAll.portrait);
                    }
                    else
                    {
                        holder.nickImg.setImageResource(R.drawable.head_portrait);
                    }
                }
                else
                {
                    holder.nickImg.setImageResource(R.drawable.anonymity);
                }
                //我参与的悬赏问答，已结束、已关闭、不同意取消，显示为右侧“回答状态”被采纳、没被采纳。
                //我参与的悬赏问答，已取消，显示为“已取消”。
                if ("FINISHED".equals(taskAll.status) || "CLOSED".equals(taskAll.status)
                    || "UNCANCELED".equals(taskAll.status))
                {
                    //当已结束、已关闭、不同意取消时，会判断是否被采纳，是则是答案状态 采纳，不是则非采纳
                    if(taskAll.isViewed!=null&&taskAll.isViewed.equals("YES"))
                    {
                        holder.answersStatusImg.setImageResource(R.drawable.participation_pay_status);
                    }
                    else
                    {
                        if(taskAll.isAdopted!=null&&taskAll.isAdopted.equals("YES"))
                        {
                            holder.answersStatusImg.setImageResource(R.drawable.participation_adopted_status);
                        }
                        else
                        {
                            holder.answersStatusImg.setImageResource(R.drawable.participation_not_adopted_status);
                        }
                        
                    }
                    
                    
                }
                else if ("CANCELED".equals(taskAll.status))
                {
                    // 已取消，将“回答状态”改变为“已取消”
                    holder.mAnswersStatusLayout.setVisibility(View.VISIBLE);
                    // CANCELED makes the layout visible again after the delete step hid it, so a
                    // canceled row shows both the delete button and this image.
                    holder.answersStatusImg.setImageResource(R.drawable.participation_canceled_status);
                }
                else if ("INPROGRESS".equals(taskAll.status))
                {
                    holder.answersStatusImg.setImageResource(R.drawable.participation_commit_status);
                }
                else
                {
                    // Reached for EDITING, OPENED, CANCELING and any other status, so the answer
                    // layout ends GONE even where earlier steps made it visible or invisible.
                    holder.mAnswersStatusLayout.setVisibility(View.GONE);
                }
            }
            else if ("OTHER".equals(taskAll.type))
            {
                // 其他订单
                // 整体布局
                // 底部第一栏
                holder.questionNumber.setVisibility(View.GONE);
                // OTHER hides every bottom row, leaving title, description, reward and possibly
                // the selected badge.
                holder.questionNumberLayout.setVisibility(View.GONE);
                // 底部第二栏
                holder.mStartLocation.setVisibility(View.GONE);
                holder.mStopLocation.setVisibility(View.GONE);
                
                // 底部第四栏
                holder.mLocation.setVisibility(View.GONE);
                holder.mTime.setVisibility(View.GONE);
                if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
                {
                    // 当前用户是执行者时显示已选定状态
                    Users user = null;
                    // The current user is looked up only on MyParticipationActivity; elsewhere
                    // user stays null and no badge appears.
                    if (context instanceof MyParticipationActivity)
                    {
                         user = ((MyParticipationActivity) context).getUsers((MyParticipationActivity) context);
                    }
                    // The badge shows only when the user's id is non-empty and equals the task's
                    // executor.
                    if(user != null && !TextUtils.isEmpty(user.id)&&user.id.equals(taskAll.executor))
                    {
                        holder.mAnswersStatusLayout.setVisibility(View.VISIBLE);
                        holder.answersStatusImg.setImageResource(R.drawable.by_selected);
                    }
                   
                    
                    icon = context.getResources().getDrawable(R.drawable.icon_6);
                }
                else
                {
                    icon = context.getResources().getDrawable(R.drawable.icon_6_2);
                }
            }
            else if ("ERRAND".equals(taskAll.type))
            {
                // 跑腿任务
                // 整体布局
                // 底部第一栏
                holder.questionNumber.setVisibility(View.GONE);
                // ERRAND keeps only the start and stop city rows, each falling back to the same
                // fixed text as OFFLINEBOOST when its city is null.
                holder.questionNumberLayout.setVisibility(View.GONE);
                
                // 底部第四栏
                holder.mTime.setVisibility(View.GONE);
                
                // 底部第三栏
                holder.mLocation.setVisibility(View.GONE);
                
                if (taskAll.startCity != null)
                {
                    holder.startlocation.setText(taskAll.startCity);
                }
                else
                {
                    holder.startlocation.setText("全国");
                }
                
                if (taskAll.stopCity != null)
                {
                    holder.stoplocation.setText(taskAll.stopCity);
                }
                else
                {
                    holder.stoplocation.setText("全国");
                }
                
                if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
                {
                    // 当前用户是执行者时显示已选定状态
                    Users user = null;
                    if (context instanceof MyParticipationActivity)
                    {
                         user = ((MyParticipationActivity) context).getUsers((MyParticipationActivity) context);
                    }
                    if(user != null && !TextUtils.isEmpty(user.id)&&user.id.equals(taskAll.executor))
                    {
                        holder.mAnswersStatusLayout.setVisibility(View.VISIBLE);
                        holder.answersStatusImg.setImageResource(R.drawable.by_selected);
                    }
                    icon = context.getResources().getDrawable(R.drawable.icon_5);
                }
                else
                {
                    icon = context.getResources().getDrawable(R.drawable.icon_5_2);
                }
            }
            // 显示任务类型图类，这里不显问答的类型，问答的类型在标题那里
            if (icon != null)
            {
                // 这里把drawable对象的边界指定一下
                icon.setBounds(0, 0, (int)context.getResources().getDimension(R.dimen.x25),
                    (int)context.getResources().getDimension(R.dimen.x25));
                // setCompoundDrawables draws the icon at the bounds set just above. type is
                // non-null here because icon is only assigned in branches that matched a type.
                // ASKING rows attach it only when OPENED, with the smaller padding; other types
                // get the larger padding.
                if(taskAll.type.equals("ASKING"))
                {
                    if(taskAll.status!=null&&taskAll.status.equals("OPENED"))
                    {
                        holder.taskTitle.setCompoundDrawables(icon, null, null, null);
                        holder.taskTitle.setCompoundDrawablePadding((int)context.getResources().getDimension(R.dimen.x10));
                    }
                }
                else
                {
                    holder.taskTitle.setCompoundDrawables(icon, null, null, null);
                    // 设置图片和text之间的padding
                    holder.taskTitle.setCompoundDrawablePadding((int)context.getResources().getDimension(R.dimen.x20));
                }
                
            }
            else
            {
                // Clears an icon left on the title by a previous row.
                holder.taskTitle.setCompoundDrawables(null, null, null, null);
            }
            
            // The corner badge is limited to MainActivity and to types other than ASKING, OTHER
            // and ERRAND. There INPROGRESS, FINISHED and CLOSED each get an image, and other
            // statuses keep it GONE from the defaults.
            if ("ASKING".equals(taskAll.type) || "OTHER".equals(taskAll.type) || "ERRAND".equals(taskAll.type)
                || !(context instanceof MainActivity))
            {
                
            }
            else
            {
                if (taskAll.status != null && taskAll.status.equals("INPROGRESS"))
                {
                    holder.finished.setVisibility(View.VISIBLE);
                    holder.finished.setImageResource(R.drawable.join);
                }
                else if (taskAll.status != null && taskAll.status.equals("FINISHED"))
                {
                    holder.finished.setVisibility(View.VISIBLE);
                    holder.finished.setImageResource(R.drawable.receive_finished);
                }
                else if (taskAll.status != null && taskAll.status.equals("CLOSED"))
                {
                    holder.finished.setVisibility(View.VISIBLE);
                    holder.finished.setImageResource(R.drawable.receive_closed);
                }
            }
            
        }
    }
    
    /**
     * Caches one row's child views. It is stored as the row's tag so rebinding skips findViewById,
     * and its fields are filled only in getView.
     */
    class ViewHolder
    {
        CircleImageView nickImg;
        
        /**
         * Container for nickImg, shown only on ASKING rows.
         */
        LinearLayout mNickImg;
        
        ImageView del;
        
        /**
         * Holds answersStatusImg; its visibility is decided in getView and in the ASKING, OTHER
         * and ERRAND branches.
         */
        LinearLayout mAnswersStatusLayout;
        
        ImageView answersStatusImg;
        
        TextView locationTip;
        
        TextView taskTitle;
        
        /**
         * Reused for the question count, the colored reward or a view button, depending on type
         * and screen.
         */
        TextView questionNumber;
        
        LinearLayout questionNumberLayout;
        
        TextView reward;
        
        // 任务查看人数
        TextView selNum;
        
        /**
         * Shows a city for OFFLINEBOOST or the participant count for ASKING, with locationTip as
         * its label.
         */
        TextView location;
        
        TextView time;
        
        EllipsizingTextView taskDesc;
        
        TextView startlocation; // 起始地点
        
        TextView stoplocation; // 终止地点
        
        /**
         * Corner badge, only set when the context is MainActivity.
         */
        ImageView finished;
        
        LinearLayout mLocation;
        
        LinearLayout mStartLocation;
        
        LinearLayout mStopLocation;
        
        LinearLayout mTime;
    }
    
    /**
     * Formats epoch milliseconds in the default time zone and locale. A new SimpleDateFormat on
     * each call means no formatter state is shared between calls.
     */
    public String longToDate(long timeMillis)
    {
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(timeMillis));
    }
    
    /**
     * 给指定字符串更改颜色
     * 
     * @param text 字符串
     * @param startIndex 起始位置索引
     * @param endIndex 结束位置索引
     * @param colorId 颜色值
     */
    private SpannableStringBuilder setTextColor(String text, int startIndex, int endIndex, int colorId)
    {
        // The indices must satisfy 0 <= startIndex <= endIndex <= text.length() or setSpan throws.
        // With SPAN_EXCLUSIVE_EXCLUSIVE, endIndex is exclusive and text typed at either edge is
        // not colored. colorId receives a resolved color value from getColor or Color.parseColor,
        // not a resource id.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(colorId);
        builder.setSpan(redSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
    
}
