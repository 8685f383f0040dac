/*
 * Pairs each exception category with a fixed six-digit code string and the exception class for
 * that category, so one constant provides both the code and the class.
 */
package cn.drarito.update.enums;

import cn.drarito.update.exception.BisException;
import cn.drarito.update.exception.FileException;
import cn.drarito.update.exception.NetException;
import cn.drarito.update.exception.SystemException;

public enum ExceptionEnum {
	
	ExcBis("501100", BisException.class),
	ExcFile("501200", FileException.class),
	ExcNet("501300", NetException.class),
	ExcSys("501400", SystemException.class);
	
	public String code = null;
	public Class<? extends Exception> cls = null;
	
	private ExceptionEnum(String code, Class<? extends Exception> cls) {
		this.cls = cls;
		this.code = code;
	}
}
