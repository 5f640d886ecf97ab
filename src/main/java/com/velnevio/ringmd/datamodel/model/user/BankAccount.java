/*
 * Holds the five bank transfer details given to the constructor, exposes each through a getter,
 * and treats the account as complete only when none of the five is null or empty.
 */
package com.velnevio.ringmd.datamodel.model.user;

import android.text.TextUtils;

public class BankAccount {
	private String bank_name;
	private String bank_address;
	private String swift_code;
	private String holder_name;
	private String account_number;
	
	public BankAccount(String bankName, String address, String swiftCode,
			String accountName, String acountNumber) {
		this.bank_name = bankName;
		this.bank_address = address;
		this.swift_code = swiftCode;
		this.holder_name = accountName;
		this.account_number = acountNumber;
	}
	
	public String getAccountName() {
		return holder_name;
	}
	
	public String getAccountNumber() {
		return account_number;
	}
	
	public String getBankAddress() {
		return bank_address;
	}
	
	public String getBankName() {
		return bank_name;
	}
	
	public String getSwiftCode() {
		return swift_code;
	}
	
	/**
	 * TextUtils.isEmpty treats null and the empty string alike, so a field set to "" fails this
	 * check just as a missing one does, while text made only of spaces still passes.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(bank_name)
				&& !TextUtils.isEmpty(bank_address)
				&& !TextUtils.isEmpty(holder_name)
				&& !TextUtils.isEmpty(account_number)
				&& !TextUtils.isEmpty(swift_code);
	}
}
