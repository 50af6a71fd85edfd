/*
 * Leaderboard payload holding four ranked lists: income, publish, invite and money. Three of the
 * entry types carry an int money amount, while the invite entry carries an invite count instead.
 */
package cn.tm.taskmall.entity;

import java.util.List;

public class Rankings {
	public List<IncomeRank> incomeRank;
	public List<PublishRank> publishRank;
	public List<InviteRank> inviteRank;
	public List<MoneyRank> moneyRank;
	public class IncomeRank{
		public String uid;
		public String username;
		public String portrait;
		public int money;
	}
	public class PublishRank{
		public String uid;
		public String username;
		public String portrait;
		public int money;
	}
	public class InviteRank{
		public String uid;
		public String username;
		public String portrait;
		public int inviteNum;
	}
	public class MoneyRank{
		public String uid;
		public String username;
		public String portrait;
		public int money;
	}
}
