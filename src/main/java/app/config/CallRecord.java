/*
 * Pairs a phone number with a display name, either set by constructor or setters; both getters
 * return an empty string in place of null, so callers can concatenate or compare without null
 * checks.
 */
package app.config;

public class CallRecord {
		private String phone;
		private String name;


		public CallRecord() {
		}

		public void setName(String name) {
				this.name = name;
		}

		public void setPhone(String phone) {
				this.phone = phone;
		}

		public CallRecord(String phone, String name) {
				this.phone = phone;
				this.name = name;
		}

		public String getName() {
				if (name == null) {
						return "";
				}
				return name;
		}

		public String getPhone() {
				if (phone == null) {
						return "";
				}
				return phone;
		}





}
