package cn.tm.taskmall.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 通过BigDecimal解决Double浮点运算问题
 * 
 * 四舍五入等精度确定
 */
public class DecimalMath {

	/**  
	 * 提供精确的加法运算。  
	 * @param v1 被加数  
	 * @param v2 加数  
	 * @return 两个参数的和  
	 */
	public static double add2(double v1, double v2) {
		// Double.toString gives the shortest decimal form, e.g. 0.1 becomes exactly 0.1. So
		// add2(0.1, 0.2) is 0.3, whereas 0.1 + 0.2 is 0.30000000000000004.
		BigDecimal bd1 = new BigDecimal(Double.toString(v1));
		BigDecimal bd2 = new BigDecimal(Double.toString(v2));
		// The result goes back to double, so exactness holds only inside this single operation.
		// NaN or infinite inputs throw NumberFormatException when the BigDecimal is built.
		return bd1.add(bd2).doubleValue();
	}

	/**
	 * 提供精确的减法运算。
	 * @param v1 被减数
	 * @param v2 减数
	 * @return 两个参数的差
	 */
	public static double subtract2(double v1, double v2) {
		BigDecimal bd1 = new BigDecimal(Double.toString(v1));
		BigDecimal bd2 = new BigDecimal(Double.toString(v2));
		return bd1.subtract(bd2).doubleValue();
	}

	/**
	 * 提供精确的乘法运算。
	 * @param v1 被乘数
	 * @param v2 乘数
	 * @return 两个参数的积
	 */
	public static double multiply2(double v1, double v2) {
		BigDecimal bd1 = new BigDecimal(Double.toString(v1));
		BigDecimal bd2 = new BigDecimal(Double.toString(v2));
		return bd1.multiply(bd2).doubleValue();
	}

	/**
	 * 两个Double数相除，并保留scale位小数,结果返回字符串
	 * @param v1 被除数
	 * @param v2 除数
	 * @param scale 表示表示需要精确到小数点以后几位
	 * @return 两个参数的商的字符串
	 */
	public static String divideToString(double v1, double v2, int scale){
		// A zero divisor is rejected before any BigDecimal is built. Both 0.0 and -0.0 count as
		// zero.
		if(v2 == 0){
			throw new ArithmeticException("除数不能为0");
		}
		BigDecimal bd1 = new BigDecimal(Double.toString(v1));
		BigDecimal bd2 = new BigDecimal(Double.toString(v2));
		// The quotient keeps exactly scale places, e.g. divideToString(1, 3, 4) gives "0.3333".
		return bd1.divide(bd2,scale, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * 两个Double数相除，并保留scale位小数
	 * @param v1 被除数
	 * @param v2 除数
	 * @param scale 表示表示需要精确到小数点以后几位
	 * @return 两个参数的商
	 */
	public static double divide2(double v1, double v2, int scale) {
		if(v2 == 0){
			throw new ArithmeticException("除数不能为0");
		}
		BigDecimal bd1 = new BigDecimal(Double.toString(v1));
		BigDecimal bd2 = new BigDecimal(Double.toString(v2));
		// Rounds half up at scale places, e.g. divide2(1, 8, 2) gives 0.125, which becomes 0.13.
		return bd1.divide(bd2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 保留两位小数
	 * @param d
	 * @return
	 */
	public static String format2(double d) {
		// DecimalFormat rounds half even, so format2(0.125) gives "0.12". It also uses the default
		// locale's symbols, so the decimal separator may be a comma.
		return new DecimalFormat("################0.00").format(d);
	}
}
