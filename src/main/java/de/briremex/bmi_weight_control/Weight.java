/*
 * A diary weight entry holding its database id, note, date, stored unit and value; it can return
 * the value converted between kilograms and pounds and compute BMI.
 */
package de.briremex.bmi_weight_control;

public class Weight {

	private long id;
	private String note;
	private String weight_unit;
	private Double weight;
	private Long date;
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getNote() {
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}

	public Double getWeight() {
		return weight;
	}

	/**
	 * Converts only between "kg" and "lb", using App.pound as kilograms per pound; any other unit
	 * pair returns the stored value unchanged.
	 */
	public Double getWeight(String u) {
		Double w = weight;
		if (!weight_unit.equals(u)) {
			if (weight_unit.equals("kg") && u.equals("lb")) {
				w = w / App.pound;
			} else if (weight_unit.equals("lb") && u.equals("kg")) {
				w = w * App.pound;		
			}
		}
		return w;
	}
	
	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public Long getDate() {
		return date;
	}
	
	public void setWeight_unit(String weight_unit) {
		this.weight_unit = weight_unit;
	}
	
	public String getWeight_unit() {
		return weight_unit;
	}
	
	/**
	 * size is height in centimetres; a zero or negative height returns 0.0. Example: 70 kg and 175
	 * cm give 70 / 3.0625 ≈ 22.9.
	 */
	public Double getBmi(Double size) {
		Double bmi = 0.0;
		if (size > 0) {
			bmi = getWeight("kg") / ((size/100) * (size/100));
		}
		return bmi;
	}

	@Override
	public String toString() {
		return "id: " + getId() + " weight: " + getWeight() + " " + getWeight_unit() + " date:" + getDate() + " note:" + getNote();
	}


}
