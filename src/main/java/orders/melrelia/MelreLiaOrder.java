/*
 * Holds one order's settings as a set of public final fields, each assigned once by the
 * constructor and also readable through a matching getter. The boxed types allow null in any
 * field, and the constructor performs no checks, though only the two manual time fields are marked
 * @Nullable.
 */
package orders.melrelia;

import androidx.annotation.Nullable;

public final class MelreLiaOrder
{

	/**
	 * Boxed, so it may be null, and unboxing a null value throws NullPointerException.
	 */
	public final Integer amount;

	public final String secType;

	public final String positionsFilter;

	public final String orderType;

	public final Double relOffset;

	public final String relReplacement;

	public final String tif;

	public final String limitPriceForSellType;

	public final Double limitPriceForSellOffset;

	/**
	 * Null stands for no value here; callers must check for it before unboxing to long.
	 */
	@Nullable
	public final Long manualOrderTime;

	@Nullable
	public final Long manualOrderCancelTime;

	public final Integer getAmount()
	{
		return amount;
	}

	public final Double getLimitPriceForSellOffset()
	{
		return limitPriceForSellOffset;
	}

	public final String getLimitPriceForSellType()
	{
		return limitPriceForSellType;
	}

	@Nullable
	public final Long getManualOrderCancelTime()
	{
		return manualOrderCancelTime;
	}

	@Nullable
	public final Long getManualOrderTime()
	{
		return manualOrderTime;
	}

	public final String getOrderType()
	{
		return orderType;
	}

	public final String getPositionsFilter()
	{
		return positionsFilter;
	}

	public final Double getRelOffset()
	{
		return relOffset;
	}

	public final String getRelReplacement()
	{
		return relReplacement;
	}

	public final String getSecType()
	{
		return secType;
	}

	public final String getTif()
	{
		return tif;
	}

	/**
	 * Stores every argument exactly as given, with no validation or copying. Several adjacent
	 * parameters share the type String or Double, so swapping two of them still compiles; the
	 * argument order must therefore match the field list.
	 */
	public MelreLiaOrder(final Integer amount, final String secType, final String positionsFilter, final String orderType, final Double relOffset, final String relReplacement, final String tif, final String limitPriceForSellType, final Double limitPriceForSellOffset,
			final Long manualOrderTime, final Long manualOrderCancelTime)
	{
		this.amount = amount;
		this.secType = secType;
		this.positionsFilter = positionsFilter;
		this.orderType = orderType;
		this.relOffset = relOffset;
		this.relReplacement = relReplacement;
		this.tif = tif;
		this.limitPriceForSellType = limitPriceForSellType;
		this.limitPriceForSellOffset = limitPriceForSellOffset;
		this.manualOrderTime = manualOrderTime;
		this.manualOrderCancelTime = manualOrderCancelTime;
	}
}
