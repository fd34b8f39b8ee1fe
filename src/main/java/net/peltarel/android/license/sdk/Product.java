/*
 * Immutable purchasable item identified by its id. The constructors reject a blank id, name or
 * quantity. equals and hashCode use only the id, so a Payment's set keeps one product per id.
 */
package net.peltarel.android.license.sdk;

import java.io.Serializable;

final class Product implements Serializable {

	private static final long serialVersionUID = -7245675643631260383L;

	private String id;
	private String name;
	private String desc;
	private String quantity;
	
	/**
	 * Creates a product with no description.
	 */
	public Product (String id, String name, String quantity) {
		this(id, name, null, quantity);
	}
	
	public Product (String id, String name, String desc, String quantity) {
		if (Utils.isBlankString(id)) 
			throw new IllegalArgumentException("Product id is blank.");
		if (Utils.isBlankString(name)) 
			throw new IllegalArgumentException("Product name is blank.");
		if (Utils.isBlankString(quantity)) 
			throw new IllegalArgumentException("Product quantity is blank.");
		
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.quantity = quantity;
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return desc;
	}
	
	public String getQuantity() {
		return quantity;
	}
	
	/**
	 * Two products with id "p1" but different names or quantities are equal, so the second one is
	 * not added to a Payment.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o == this)
			return true;
		if (!(o instanceof Product))
			return false;
		Product p = (Product)o;
		return this.id.equals(p.getId());
	}
	
	@Override
	public int hashCode() {
		// Derived from the id alone, matching equals.
		return id.hashCode() * 29;
	}
}
