/*
 * Keeps an ordered list of CSV columns, each pairing a column name with an xpath into a schema,
 * and checks each pairing against that schema. Columns are inner-class instances, so each one
 * reads the enclosing schema and the shared column list when it validates. The add, delete and
 * move methods keep each column's index equal to its list position. An xpath is split into tag
 * steps plus a final element or @attribute, each with an optional [n] suffix, and getXpathType
 * walks those steps down from the feature element's complex type. getCsvHeader joins the column
 * names in list order behind a leading #.
 */
package tellevia.bus.processor.csv;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tellevia.bus.processor.csv.MispSchema.MispSchemaElement;

/**
 * xpathとcolumn名の対応を管理するクラス
 * 
 */
public class MispSchemaCx {
	/**
	 * Schema the columns are checked against; setSchemaSync replaces it, and clone gives the copy
	 * its own cloned schema.
	 */
	MispSchema schema;
	/**
	 * Raw list of MispSchemaCxColumn objects in CSV column order; validateName scans it, so each
	 * column sees its siblings here.
	 */
	List csvxColumnList = new ArrayList();
	
	/**
	 * コンストラクタ
	 */
	public MispSchemaCx() {
		// clone relies on this constructor and then swaps in a cloned schema.
		schema = new MispSchema();
	}
	
	/**
	 * コンストラクタ
	 * @param schema
	 */
	public MispSchemaCx(MispSchema schema) {
		this.schema = schema;
	}
	
	/**
	 * xpathとcolumn名の対応を管理するクラス
	 */
	public class MispSchemaCxColumn implements Cloneable {
		private String xpath = "";
		private String name = "";
		/**
		 * Stays -1 until addCxColumn assigns it; there is no setter, so only the outer class
		 * renumbers it.
		 */
		private int index = -1;
		/**
		 * Result codes of getXpathType.
		 */
		public static final int XPATH_INTERNAL = 0;
		public static final int XPATH_EXTERNAL = 1;
		public static final int XPATH_UNKNOWN = 2;
		public static final int XPATH_ERROR = 3;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getXpath() {
			return xpath;
		}
		/**
		 * @param prefix ネームスペースのPrefix
		 */
		public String getFullXpath(String prefix) {
			String fullPath = "";
			XpathDef def = parserXpath();
			
			for(int cnt = 0; cnt < def.tagDefList.size(); cnt++) {
				XpathTagDef tagDef = (XpathTagDef)def.tagDefList.get(cnt);
				String name = tagDef.name;
				// indexOf <= 0 also treats a name with a leading colon as unprefixed.
				if( name.indexOf(':') <= 0 ) {
					name = prefix + ":" + name;
				}
				if( tagDef.index > 0 ) {
					name += "[" + tagDef.index + "]";
				}
				fullPath += name + "/";
			}
			String name = def.name;
			if( name.indexOf(':') <= 0 ) {
				name = prefix + ":" + name;
			}

			if( def.blAttr ) {
				fullPath += "@" + name;
			} else {
				fullPath += name;
			}
			
			if( def.index > 0 ) {
				fullPath += "[" + def.index + "]";
			}
			
			return fullPath;
		}
		public void setXpath(String xpath) {
			this.xpath = xpath;
		}

		/**
		 * Copies only name and xpath into the target, leaving its index to the list that holds it;
		 * copyMispSchemaCsvxList relies on this after addCxColumn.
		 */
		public void copy(MispSchemaCxColumn column) {
			column.xpath = new String(xpath);
			column.name = new String(name);
		}

		public int getIndex() {
			return index;
		}

		/**
		 * 論理的に正しいか検証するメソッド
		 * @param blFirst 最初にエラーになった場合に抜けるための指示
		 * @return エラーの場合、空文字以外
		 */
		public String validate(boolean blFirst) {
			String validate = "";
			
			validate += validateXpath(blFirst);
			if( validate.length() > 0 && blFirst ) {
				return validate;
			}
			validate += validateName(blFirst);
			if( validate.length() > 0 && blFirst ) {
				return validate;
			}
			
			return validate;
		}
		
		/**
		 * xpath中の個々のタグの定義
		 */
		public class XpathTagDef {
			// 個々のタグ
			private String name;
			/**
			 * 0 means the step had no [n] suffix.
			 */
			private int index = 0; // 個数


			public int getIndex() {
				return index;
			}
			public void setIndex(int index) {
				this.index = index;
			}
			public String getName() {
				return name;
			}
			public void setName(String name) {
				this.name = name;
			}
		}
		
		/**
		 * xpathの解釈結果
		 */
		public class XpathDef {
			private String name = "";
			private boolean blAttr = false;
			private int index = 0; // MaxOccursの個数
			private List tagDefList = new ArrayList();


			public boolean isBlAttr() {
				return blAttr;
			}

			public int getIndex() {
				return index;
			}

			public String getName() {
				return name;
			}

			public List getTagDefList() {
				return tagDefList;
			}

		}
		
		/**
		 * xpathを解釈するメソッド
		 */
		public XpathDef parserXpath() {
			XpathDef def = new XpathDef();
			
			String[] pathList = this.xpath.split("/");
			
			for(int cnt = 0; cnt < pathList.length; cnt++) {
				String name = pathList[cnt];
				int index = 0;
				// The greedy (.*) keeps any earlier brackets in the name, so only the final [n] is
				// taken: x[1][2] gives name x[1] and index 2.
				Pattern pattern = Pattern.compile("^(.*)\\[([0-9]+)\\]$");
		        Matcher matcher = pattern.matcher(name);
	            if( matcher.find() ) {
	            	name = matcher.group(1);
	            	index = Integer.parseInt(matcher.group(2));
	            }
	            
				// The last step is the leaf: either an attribute or an element.
				if( cnt == pathList.length - 1 ) {
					def.blAttr = name.startsWith("@");
					if( def.blAttr ) {
						def.name = name.substring(1);
					} else {
						def.name = name;
					}
					def.index = index;
				} else {
					XpathTagDef tagDef = new XpathTagDef();
					def.tagDefList.add(tagDef);
					tagDef.name = name;
					tagDef.index = index;
				}
			}
			return def;
		}
		
		/**
		 * Message from the latest getXpathType call; it is reset at the start of each call, so
		 * validateXpath reads it right after calling getXpathType.
		 */
		String lastXpathError = "";
		
		/**
		 * @return 　検証の結果
		 * 			MispSchemaCxColumn.XPATH_INTERNAL スキーマ内のエレメントに対する定義です
		 * 			MispSchemaCxColumn.XPATH_EXTERNAL スキーマ外のエレメントに対する定義です
		 * 			MispSchemaCxColumn.XPATH_UNKNOWN 未確定です
		 * 			MispSchemaCxColumn.XPATH_ERROR エラーです
		 */
		public int getXpathType() {
			int xpathType = MispSchemaCxColumn.XPATH_UNKNOWN;
			lastXpathError = "";
			
			XpathDef def = parserXpath();

			MispSchema.MispSchemaComplexType ft = schema.findComplexTypeByName(schema.getFeatureElement().getType());
			MispSchema.MispSchemaComplexType ct = ft;
			for(int cnt = 0; cnt < def.tagDefList.size(); cnt++) {
				XpathTagDef tagDef = (XpathTagDef)def.tagDefList.get(cnt);
				Object[] elements = ct.findElements(tagDef.name);
				if( elements == null || elements.length < 1 ) {
					continue;
				}
				MispSchemaElement element = (MispSchemaElement)elements[0];
				
				// A repeatable element (maxOccurs not 1) needs an index from 1 up to maxOccurs,
				// with no upper check when maxOccurs is not positive; a single element must carry
				// no index. Example: maxOccurs 3 accepts [1] to [3] but rejects a bare step or
				// [4].
				if( element.getMaxOccursVal() != 1 ) {
					if( tagDef.index < 1  ||
						( element.getMaxOccursVal() > 0 && tagDef.index > element.getMaxOccursVal() ) ) {
						xpathType = MispSchemaCxColumn.XPATH_ERROR;
						lastXpathError = MispSchemaMessages.getString("MispSchemaCx.13");
						break;
					}
				} else {
					if( tagDef.index != 0 ) {
						xpathType = MispSchemaCxColumn.XPATH_ERROR;
						lastXpathError = MispSchemaMessages.getString("MispSchemaCx.14");
						break;
					}
				}
				
				// 次の下位エレメントを参照
				int typeGrp = schema.getElementTypeGrp(element.getType());
				// Only type group 2 can be descended into, because the next step looks its type up
				// as a complex type.
				if( typeGrp != 2) {
					xpathType = MispSchemaCxColumn.XPATH_ERROR;
					lastXpathError = MispSchemaMessages.getString("MispSchemaCx.16");
					break;
				}
				
				ct = schema.findComplexTypeByName(element.getType());
				if( ct == null ) {
					xpathType = MispSchemaCxColumn.XPATH_ERROR;
					lastXpathError = MispSchemaMessages.getString("MispSchemaCx.15");
					break;
				}
			}
			// The leaf is matched as an attribute or an element in the last type reached; if it is
			// not found, the result stays UNKNOWN.
			if( xpathType != MispSchemaCxColumn.XPATH_ERROR ) {
				if( def.blAttr ) {
					Object[] attrs = ct.findAttributes(def.name);
					if( attrs != null && attrs.length >= 1 ) {
						xpathType = MispSchemaCxColumn.XPATH_INTERNAL;
					}
				} else {
					Object[] elements = ct.findElements(def.name);
					if( elements != null && elements.length >= 1 ) {
						MispSchemaElement element = (MispSchemaElement)elements[0];
						
						if( element.getMaxOccursVal() != 1 ) {
							if( def.index < 1  ||
									( element.getMaxOccursVal() > 0 && def.index > element.getMaxOccursVal() ) ) {
								xpathType = MispSchemaCxColumn.XPATH_ERROR;
								lastXpathError = MispSchemaMessages.getString("MispSchemaCx.13");
							}
						} else {
							if( def.index != 0 ) {
								xpathType = MispSchemaCxColumn.XPATH_ERROR;
								lastXpathError = MispSchemaMessages.getString("MispSchemaCx.14");
							}
						}
						
						if( xpathType != MispSchemaCxColumn.XPATH_ERROR ) {
							int typeGrp = schema.getElementTypeGrp(element.getType());
							
							if( typeGrp == 2 ) {
								// 複合型のエレメントは末端として扱えない
								xpathType = MispSchemaCxColumn.XPATH_ERROR;
							} else {
								xpathType = MispSchemaCxColumn.XPATH_INTERNAL;
							}
						}
					}
				}
			}
			// An unresolved path stays UNKNOWN only when the feature's complex type has a
			// non-empty extension; otherwise it becomes ERROR with no message.
			if( xpathType == MispSchemaCxColumn.XPATH_UNKNOWN ) {
				if( ft.getExtension().length() <= 0 ) {
					xpathType = MispSchemaCxColumn.XPATH_ERROR;
				}
			}
			return xpathType;
		}

		/**
		 * 論理的に正しいか検証するメソッド
		 * @param blFirst 最初にエラーになった場合に抜けるための指示
		 * @return エラーの場合、空文字以外
		 */
		public String validateXpath(boolean blFirst) {
			String validate = "";
			
			if( getXpathType() == MispSchemaCxColumn.XPATH_ERROR ) {
				if( lastXpathError.length() <= 0 ) {
					validate = MispSchemaMessages.getString("MispSchemaCx.3");
				} else {
					validate = lastXpathError;
				}
			}
			
			return validate;
		}
		
		/**
		 * 列名の検証をするメソッド
		 * @param blFirst 最初にエラーになった場合に抜けるための指示
		 * @return エラーの場合、空文字以外
		 */
		public String validateName(boolean blFirst) {
			String validate = "";
			
			// 同じcolumn名が存在する
			for(int cnt = 0; cnt < csvxColumnList.size(); cnt++) {
				MispSchemaCxColumn col = (MispSchemaCxColumn)csvxColumnList.get(cnt);
				if( this == col ) continue;
				
				if( this.getName().equals(col.getName()) ) {
					validate += MispSchemaMessages.getString("MispSchemaCx.4");
				}
			}
			
			return validate;
		}
	}

	public MispSchema getSchema() {
		return schema;
	}
	
	public int getCxColumnSize() {
		return csvxColumnList.size();
	}

	public Object[] getCxColumnArray() {
		return csvxColumnList.toArray();
	}

	/**
	 * @param index
	 */
	public MispSchemaCxColumn getCxColumn(int index) {
		return (MispSchemaCxColumn)csvxColumnList.get(index);
	}
	
	/**
	 * 名前でのエレメントの検索
	 * @param name
	 */
	public Object[] findCxColumns(String name) {
		List rc = new ArrayList();
		for(int cnt = 0; cnt < csvxColumnList.size(); cnt++) {
			MispSchemaCxColumn attr = (MispSchemaCxColumn)csvxColumnList.get(cnt);
			if( attr.name.equals(name) ) {
				rc.add(attr);
			}
		}
		return rc.toArray();
	}
	
	/**
	 * Inserts at index when it is an existing position, otherwise appends, so -1 appends. The
	 * preset index equal to size is right for an append; an insert renumbers all columns, so in a
	 * 3-column list inserting at 1 moves the old columns 1 and 2 to 2 and 3.
	 */
	public MispSchemaCxColumn addCxColumn(int index) {
		MispSchemaCxColumn attr = new MispSchemaCxColumn();
		attr.index = csvxColumnList.size();
		if( index >= 0 && index < csvxColumnList.size() ) {
			csvxColumnList.add(index, attr);
			updateCxColumnIndex(0); // 全て構造的には変わるのでindexを再振り
		} else {
			csvxColumnList.add(attr);
		}
		return attr;
	}

	public void delCxColumn(int index) {
		// Only columns after the removed one change position, so renumbering starts there.
		if( index >= 0 && index < csvxColumnList.size() ) {
			csvxColumnList.remove(index);
			updateCxColumnIndex(index); // indexを再振り
		}
	}

	public void delCxColumn(MispSchemaCxColumn attr) {
		// A column not in the list gives -1, which the range check turns into no action.
		delCxColumn(csvxColumnList.indexOf(attr));
	}

	/**
	 * Swaps the column with the one rel places away rather than shifting the ones between them.
	 * The target is clamped at 0, and a target past the end leaves the list as it is. Example: in
	 * [A,B,C,D], moving A by +2 gives [C,B,A,D], and moving D by +1 changes nothing.
	 */
	public void moveCxColumn(MispSchemaCxColumn attr, int rel) {
		int oldIndex = csvxColumnList.indexOf(attr);
		if( oldIndex < 0 || oldIndex >= csvxColumnList.size() ) return;
		
		int newIndex = oldIndex + rel;
		if( newIndex < 0 ) newIndex = 0;
		if( newIndex > csvxColumnList.size() ) newIndex = csvxColumnList.size();
		
		if( newIndex >= 0 && newIndex < csvxColumnList.size() && oldIndex != newIndex ) {
			Object org = csvxColumnList.get(newIndex);
			csvxColumnList.set(newIndex, attr);
			csvxColumnList.set(oldIndex, org);
			updateCxColumnIndex(0); // 全て構造的には変わるのでindexを再振り
		}
	}

	/**
	 * indexを振り直す
	 * @param start
	 */
	private void updateCxColumnIndex(int start) {
		if( start < 0 ) start = 0;
		for(int cnt = start; cnt < csvxColumnList.size(); cnt++) {
			MispSchemaCxColumn col = (MispSchemaCxColumn)csvxColumnList.get(cnt);
			col.index = cnt;
		}
	}
	
	/**
	 * インスタンスの作り直し
	 */
	public Object clone() {
		MispSchemaCx csvx = new MispSchemaCx();
		csvx.schema = (MispSchema)schema.clone();
		
		csvx.csvxColumnList.clear();
		
		MispSchemaUtil.copyMispSchemaCsvxList(csvx, csvxColumnList);
		
		return csvx;
	}
	
	/**
	 * Only the reference is replaced, with no copy; the columns read the outer field, so they
	 * check against the new schema at once.
	 */
	public void setSchemaSync(MispSchema currSchema) {
		this.schema = currSchema;
	}

	/**
	 * csvデータ用のヘッダーの作成
	 */
	public String getCsvHeader() {
		String header="#";
		for(int cnt = 0; cnt < csvxColumnList.size(); cnt++) {
			MispSchemaCxColumn col = (MispSchemaCxColumn)csvxColumnList.get(cnt);
			if( cnt > 0 ) {
				header += ",";
			}
			header += col.getName();
		}
		return header;
	}
}
