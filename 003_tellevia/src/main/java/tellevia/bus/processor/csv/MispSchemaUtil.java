/*
 * Helper routines for MispSchema models. Lists of schema parts are copied into a target by
 * creating each part with the target's add method and then filling it with copy. Other routines
 * compare lists by position or by membership, gather validation messages, and flatten the feature
 * element's complex type into xpath entries or a text dump. The xpath walk and the dump both
 * recurse into child complex types of type group 2 and build each path from the parent path plus
 * the element name.
 */
package tellevia.bus.processor.csv;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import tellevia.bus.processor.csv.MispSchema.MispSchemaAttribute;
import tellevia.bus.processor.csv.MispSchema.MispSchemaComplexType;
import tellevia.bus.processor.csv.MispSchema.MispSchemaElement;
import tellevia.bus.processor.csv.MispSchema.MispSchemaImport;
import tellevia.bus.processor.csv.MispSchema.MispSchemaNamespace;
import tellevia.bus.processor.csv.MispSchemaCx.MispSchemaCxColumn;

/**
 * MispSchemaに関するユーティリティクラス
 * 
 */
public class MispSchemaUtil {

	/**
	 * リストの内容をコピーします
	 * @param schema
	 * @param srcLst
	 */
	public static void copyMispSchemaList(MispSchema schema, List srcLst) {
		// Items of other classes are skipped without notice.
		for(int cnt = 0; cnt < srcLst.size(); cnt++) {
			Object src = srcLst.get(cnt);
			Object dst = null;
			if( src instanceof MispSchemaComplexType ) {
				dst = schema.addComplexType();
				((MispSchemaComplexType)src).copy((MispSchemaComplexType)dst);
			} else if( src instanceof MispSchemaImport ) {
				dst = schema.addImport();
				((MispSchemaImport)src).copy((MispSchemaImport)dst);
			} else if( src instanceof MispSchemaNamespace ) {
				dst = schema.addNamespace();
				((MispSchemaNamespace)src).copy((MispSchemaNamespace)dst);
			} else if( src instanceof MispSchemaElement ) {
				dst = schema.addRootElement();
				((MispSchemaElement)src).copy((MispSchemaElement)dst);
			}
		}
	}
	
	/**
	 * リストの内容をコピーします
	 * @param ct
	 * @param srcLst
	 */
	public static void copyMispSchemaComplexTypeList(MispSchemaComplexType ct, List srcLst) {
		for(int cnt = 0; cnt < srcLst.size(); cnt++) {
			Object src = srcLst.get(cnt);
			Object dst = null;
			if( src instanceof MispSchemaAttribute ) {
				dst = ct.addAttribute(-1);
				((MispSchemaAttribute)src).copy((MispSchemaAttribute)dst);
			} else if( src instanceof MispSchemaElement ) {
				dst = ct.addElement(-1);
				((MispSchemaElement)src).copy((MispSchemaElement)dst);
			}
		}
	}
	
	/**
	 * 2つのリスト内容が同じか調べるメソッド
	 * @param lst1
	 * @param lst2
	 */
	public static boolean equalsList(List lst1, List lst2) {
		if( lst1 == null ) {
			return lst2 == null;
		}
		if( lst2 == null ) {
			return false;
		}
		if( lst1.size() != lst2.size() ) {
			return false;
		}
		
		for(int cnt = 0; cnt < lst1.size(); cnt++) {
			Object obj1 = lst1.get(cnt);
			Object obj2 = lst2.get(cnt);
			if( obj1 == null ) {
				if( obj2 != null ) {
					return false;
				}
				continue;
			}
			if( obj2 == null ) {
				return false;
			}
			if( !obj1.equals(obj2) ) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 2つのリスト内容が同じか調べるメソッド
	 * @param lst1
	 * @param lst2
	 */
	public static boolean equalsList2(List lst1, List lst2) {
		if( lst1 == null ) {
			return lst2 == null;
		}
		if( lst2 == null ) {
			return false;
		}
		if( lst1.size() != lst2.size() ) {
			return false;
		}
		
		for(int cnti = 0; cnti < lst1.size(); cnti++) {
			Object obj1 = lst1.get(cnti);
			boolean matched = false;
			for(int cntj = 0; cntj < lst2.size(); cntj++) {
				Object obj2 = lst2.get(cntj);
				if( obj1 == null && obj2 == null ) {
					matched = true;
					break;
				}
				if( obj1 != null && obj1.equals(obj2) ) {
					matched = true;
					break;
				}
			}
			if( !matched ) {
				return false;
			}
		}
		// Reverse pass; because the sizes were checked equal above, lst1.size() also bounds the
		// index into lst2.
		for(int cnti = 0; cnti < lst1.size(); cnti++) {
			Object obj1 = lst2.get(cnti);
			boolean matched = false;
			for(int cntj = 0; cntj < lst2.size(); cntj++) {
				Object obj2 = lst1.get(cntj);
				if( obj1 == null && obj2 == null ) {
					matched = true;
					break;
				}
				if( obj1 != null && obj1.equals(obj2) ) {
					matched = true;
					break;
				}
			}
			if( !matched ) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * リスト内にエレメントが正しく定義されているか検証をするメソッド
	 * @param srcList 対象のリスト
	 * @param blFirst 最初にエラーになった場合に抜けるための指示
	 * @return エラーの場合、空文字以外
	 */
	public static String validateList(List srcList, boolean blFirst ) {
		String validate = "";
		
		if( srcList != null ) {
			for(int cnt = 0; cnt < srcList.size(); cnt++ ) {
				Object item = srcList.get(cnt);
				if( item instanceof MispSchemaComplexType ) {
					validate += ((MispSchemaComplexType)item).validate(blFirst);
				} else if( item instanceof MispSchemaAttribute ) {
					validate += ((MispSchemaAttribute)item).validate(blFirst);
				} else if( item instanceof MispSchemaElement ) {
					validate += ((MispSchemaElement)item).validate(blFirst);
				} else if( item instanceof MispSchemaImport ) {
					validate += ((MispSchemaImport)item).validate(blFirst);
				} else if( item instanceof MispSchemaNamespace ) {
					validate += ((MispSchemaNamespace)item).validate(blFirst);
				}
				
				if( validate.length() > 0 && blFirst ) {
					return validate;
				}
			}
		}

		return validate;
	}
	
	/**
	 * Writes the feature element's name and type and any extension base, then one line per leaf
	 * path in the form path, separator, type, each ending in CRLF. An IOException ends the dump
	 * and is not rethrown.
	 */
	public static void dumpFeatureType(MispSchema schema, OutputStreamWriter out, String separator) {
		try {
			MispSchemaElement ft = schema.getFeatureElement();
			MispSchemaComplexType ct = schema.findComplexTypeByName(ft.getType());
			if( ct == null ) {
				out.write("FeatureType not found");
			} else {
				out.write("Name" + separator + ft.name + "\r\n");
				out.write("Type" + separator + ft.type + "\r\n");
				if( ct.extension.length() > 0 ) {
					out.write("ExtensionBase" + separator + ct.extension + "\r\n\r\n");
				}
				dumpComplexType(schema, ct, out, true, separator, ft.name);
			}
		} catch(IOException e) {}
	}

	private static void dumpComplexType(MispSchema schema, MispSchemaComplexType ct, OutputStreamWriter out, boolean flgExt, String separator, String prefix) throws IOException {
		for(int cnt = 0; cnt < ct.getAttributeSize(); cnt++) {
			MispSchemaAttribute attr = ct.getAttribute(cnt);
			out.write(prefix+"/@" + attr.getName() + separator + attr.getType() + "\r\n");
		}
		for(int cnt = 0; cnt < ct.getElementSize(); cnt++) {
			MispSchemaElement em = ct.getElement(cnt);
			boolean blSimple = false;
			switch(schema.getElementTypeGrp(em.getType())) {
				case 2:
					if( flgExt ) {
						MispSchemaComplexType childEt = schema.findComplexTypeByName(em.getType());
						if( childEt != null ) {
							dumpComplexType(schema, childEt, out, flgExt, separator, prefix + "/" + em.getName());
						} else {
							blSimple = true;
								
						}
					} else {
						blSimple = true;
					}
					if( blSimple ) {
						out.write(prefix+"/" + em.getName() + separator + em.getType() + "\r\n");
					}
					break;
				default:
					out.write(prefix+"/" + em.getName() + separator + em.getType() + "\r\n");
					break;
			}
		}
	}

	/**
	 * One entry from getXPathList: the path, whether it ends in an attribute, its nesting depth,
	 * and the attribute or element object it came from.
	 */
	public static class MispSchemaXpath {
		private String xpath;
		private boolean blAttr;
		private int level;
		private Object ref;

		public boolean isBlAttr() {
			return blAttr;
		}


		public void setBlAttr(boolean blAttr) {
			this.blAttr = blAttr;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public Object getRef() {
			return ref;
		}

		public void setRef(Object ref) {
			this.ref = ref;
		}


		public String getXpath() {
			return xpath;
		}

		public void setXpath(String xpath) {
			this.xpath = xpath;
		}
	}
	
    /**
     * Starts at the feature element's complex type; returns an empty list when that type is not
     * found.
     */
    public static List getXPathList(MispSchema schema, String ns) {
    	List xpathList = new ArrayList();
		MispSchemaElement ft = schema.getFeatureElement();
		MispSchemaComplexType ct = schema.findComplexTypeByName(ft.getType());
		if( ct != null ) {
			getXPathList(schema, ct, xpathList, true, "", ns, 0, false);
		}
    	return xpathList;
    }
    
    /**
     * Runs the same walk from any complex type, using that type's own schema.
     */
    public static List getXPathList(MispSchemaComplexType ct, String ns) {
		MispSchema schema = ct.getSchema();
    	List xpathList = new ArrayList();
		getXPathList(schema, ct, xpathList, true, "", ns, 0, false);
    	return xpathList;
    }
    
    
    /**
     * Lists only the root type's direct elements whose maxOccurs is not 1. It skips attributes and
     * never descends into child types.
     */
    public static List getMaxOccursXpathList(MispSchema schema, String ns) {
    	List xpathList = new ArrayList();
		MispSchemaElement ft = schema.getFeatureElement();
		MispSchemaComplexType ct = schema.findComplexTypeByName(ft.getType());
		if( ct != null ) {
			getXPathList(schema, ct, xpathList, true, "", ns, 0, true);
		}
    	return xpathList;
    }
    
    /**
     * @param schema 動的に参照するスキーマの情報
     * @param ct 対象の複合属性
     * @param xpathList 返却リスト
     * @param flgExt スキーマ定義の継承をサポートするかのフラグ
     * @param prefix エレメントに対するprefix
     * @param ns ネームスペースのPrefix
     * @param level xpathのレベル
     * @param blMaxOccurs MaxOccursに該当するものをを取得するフラグ
     */
	private static void getXPathList(MispSchema schema, MispSchemaComplexType ct, List xpathList, boolean flgExt, String prefix, String ns, int level, boolean blMaxOccurs) {
		if( !blMaxOccurs ) {
			// 属性についてはmaxOccursを見ない
			for(int cnt = 0; cnt < ct.getAttributeSize(); cnt++) {
				MispSchemaAttribute attr = ct.getAttribute(cnt);
				MispSchemaXpath xpath = new MispSchemaXpath();
				if( ns != null && ns.length() > 0 ) {
					xpath.xpath = prefix+"@" + ns + ":" + attr.getName();
				} else {
					xpath.xpath = prefix+"@" + attr.getName();
				}
				xpath.blAttr = true;
				xpath.level = level;
				xpath.ref = attr;
				xpathList.add(xpath);
			}
		}
		for(int cnt = 0; cnt < ct.getElementSize(); cnt++) {
			MispSchemaElement em = ct.getElement(cnt);
			boolean blSimple = false;
			switch(schema.getElementTypeGrp(em.getType())) {
				case 2:
					if( blMaxOccurs ) {
						if( em.getMaxOccursVal() != 1 ) {
							// maxOccursの指定がある場合は、参照しない
							blSimple = true;
						}
					} else {
						// A complex child found in the schema is expanded in place of its own
						// entry; with flgExt false or an unknown type, it is listed as a leaf.
						if( flgExt ) {
							MispSchemaComplexType childEt = schema.findComplexTypeByName(em.getType());
							if( childEt != null ) {
								getXPathList(schema, childEt, xpathList, flgExt, prefix + em.getName() + "/", ns, level + 1, blMaxOccurs);
							} else {
								blSimple = true;
									
							}
						} else {
							blSimple = true;
						}
					}
					break;
				default:
					blSimple = true;
					break;
			}
			if( blSimple ) {
				// Outside maxOccurs mode every leaf is listed; in that mode, only the leaves with
				// maxOccurs other than 1 are listed.
				if( !blMaxOccurs || em.getMaxOccursVal() != 1 ) {
					MispSchemaXpath xpath = new MispSchemaXpath();
					if( ns != null && ns.length() > 0 ) {
						xpath.xpath = prefix+ns + ":" +em.getName();
					} else {
						xpath.xpath = prefix+em.getName();
					}
					xpath.blAttr = false;
					xpath.level = level;
					xpath.ref = em;
					xpathList.add(xpath);
				}
			}
		}
	}


	/**
	 * リストの内容をコピーします
	 * @param csvx
	 * @param srcLst
	 */
	public static void copyMispSchemaCsvxList(MispSchemaCx csvx, List srcLst) {
		// Each copy gets a fresh end-of-list index from addCxColumn(-1); items that are not
		// MispSchemaCxColumn are skipped.
		for(int cnt = 0; cnt < srcLst.size(); cnt++) {
			Object src = srcLst.get(cnt);
			Object dst = null;
			if( src instanceof MispSchemaCxColumn ) {
				dst = csvx.addCxColumn(-1);
				((MispSchemaCxColumn)src).copy((MispSchemaCxColumn)dst);
			}
		}
	}
}
