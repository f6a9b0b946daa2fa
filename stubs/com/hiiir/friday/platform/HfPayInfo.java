// Stand-in for the FriDay payment SDK's HfPayInfo (a billing order's details): no FriDay here, a plain value holder.
package com.hiiir.friday.platform;

public class HfPayInfo {
	private String productName;
	private double productPrice;
	private String productId;
	private String custId;

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductPrice(double productPrice) {
		this.productPrice = productPrice;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public String getCustId() {
		return custId;
	}
}
