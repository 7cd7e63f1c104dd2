/*
 * Keeps an editable in-memory model of an XML Schema document: id, target namespace, annotation,
 * namespace declarations, imports, named complex types and top-level elements, and checks each
 * part against XML naming and URI rules. The inner classes are non-static, so every child is bound
 * to the MispSchema that created it and reads that schema's lists for duplicate-name checks and
 * type lookups. The add methods stamp each child with its list position, and the delete and move
 * methods renumber it. Validation returns newline-terminated messages, or an empty string when
 * nothing is wrong, and with blFirst set it stops at the first message.
 */
package tellevia.bus.processor.csv;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.util.XMLChar;

/**
 * Owns five lists whose members are inner-class instances; the constructor always puts one Feature
 * element at root position 0, which getFeatureElement relies on.
 */
public class MispSchema implements Cloneable {
	/**
	 * Appended after each validation message, so with blFirst false two failures come back as the
	 * first message, a newline, the second message and a newline.
	 */
	public static final String CRLF = "\n";
	
	// Feature要素のname/typeを必須とするかどうかのフラグ
	// true：必須 false：随意指定でよい
	private static boolean FLG_FEATURETYPE_MUST = true;
	// idの属性タイプ
	// true：anyURI / false：ID
	private static boolean FLG_ID_ANYURITYPE = true;
	// XML Schemaヘッダのimportタグに名前空間指定を必須とするかどうか
	// true:必須とする false：必須としない
	private static boolean FLG_IMPORT_NEED_PREFIX = false;
	
	// ＜XML Schemaの変数＞
	// xml idの値
	private String id = "";
	// xml nameSpaceのリスト
	private List namespaceList = new ArrayList();
	// xml targetNamaSpaceの値
	private String targetNamespace = "";
	// xml annotationの値
	private String annotation = "";
	// xml importのリスト
	private List importList = new ArrayList();
	// xml complexTypeのリスト 
	private List complexTypeList = new ArrayList();
	// xml elementのリスト
	private List rootElementList = new ArrayList();
	
	// 要素ツリーのグループ
	public static final int GRP_UNKNOWN = -1; 
	/**
	 * GRP_BUILTIN is tested first in both classifiers, so a name that is both a built-in type and
	 * a complex type name is reported as built-in.
	 */
	public static final int GRP_BUILTIN = 0; 
	/**
	 * GRP_IMPORT needs a prefix before the first colon whose declared namespace URI also appears
	 * in the import list.
	 */
	public static final int GRP_IMPORT = 1; 
	/**
	 * GRP_COMPLEX is returned only by getElementTypeGrp and only for names without a prefix;
	 * attribute types never get it.
	 */
	public static final int GRP_COMPLEX = 2; 

	/**
	 * Every new schema starts with exactly one root element, flagged as the Feature element;
	 * clone() clears this default before copying the source list, so a copy does not gain an extra
	 * one.
	 */
	public MispSchema() {
		MispSchemaElement rootEm = this.addRootElement();
		// flgFeature sends this element's name and type checks to the Feature rules, which require
		// the type to name a complex type of this schema.
		rootEm.flgFeature = true;
	}
	
	/**
	 * A prefix-to-URI declaration. Its index mirrors its position in namespaceList and is kept
	 * current by addNamespace and delNamespace.
	 */
	public class MispSchemaNamespace implements Cloneable {
		// xml　名前空間のプレフィックス
		private String prefix = "";
		// xml　名前空間のURIの値(string)
		private String uri = "";
		// xml　名前空間のindex
		private int index = -1;
		
		/**
		 * Runs the prefix check, then the URI check. With blFirst true the first non-empty result
		 * is returned at once; with false both results are concatenated.
		 */
		public String validate(boolean blFirst) {
			String validate = "";
			
			validate += validatePrefix(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			validate += validateUri(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			return validate;
		}

		/**
		 * The prefix goes through chkXsQName, so a prefix with one inner colon passes here; with
		 * blFirst false an empty prefix yields two messages, the missing-value one and
		 * chkXsQName's own empty-value one.
		 */
		public String validatePrefix(boolean blFirst) {
			String validate = "";
			
			if (prefix.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.1") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			validate += chkXsQName(prefix);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			return validate;
		}

		/**
		 * The URI is parsed with java.net.URI; a value containing a space, such as a b, fails with
		 * the anyURI message.
		 */
		public String validateUri(boolean blFirst) {
			String validate = "";
			
			if (uri.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.2") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			validate += chkXsAnyURI(uri);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			return validate;
		}
		
		public int getIndex() {
			return index;
		}

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		/**
		 * Copies into the argument rather than from it: ns receives this object's prefix and uri,
		 * while its index is left as it was.
		 */
		public void copy(MispSchemaNamespace ns) {
			ns.prefix = new String(prefix);
			ns.uri = new String(uri);
		}

		/**
		 * Equality uses prefix and uri only; index is ignored, so the same declaration at two
		 * positions compares equal.
		 */
		public boolean equals(Object obj){
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof MispSchemaNamespace)) {
				return false;
			}

			MispSchemaNamespace ns = (MispSchemaNamespace) obj;
			if (!(ns.prefix.equals(this.prefix))) {
				return false;
			}
			if (!(ns.uri.equals(this.uri))) {
				return false;
			}
			return true;
		}

		/**
		 * Shows the URI, not the prefix.
		 */
		public String toString() {
			return this.uri;
		}
	}
	
	/**
	 * An import entry holding a namespace URI and an optional schema location. It reads the
	 * enclosing schema's namespace list only when FLG_IMPORT_NEED_PREFIX is set.
	 */
	public class MispSchemaImport  implements Cloneable {
		// xml importのURIの値(string)
		private String uri = "";
		// xml importのlocationの値
		private String location = "";
		// xml importのindex
		private int index = -1;
		
		public String validate(boolean blFirst) {
			String validate = "";
			
			validate += validateUri(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			validate += validateLocation(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			return validate;
		}

		/**
		 * With FLG_IMPORT_NEED_PREFIX false, as initialised, only emptiness and URI syntax are
		 * checked; with it true the URI must also be declared in namespaceList.
		 */
		public String validateUri(boolean blFirst) {
			String validate = "";
			
			if (uri.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.0") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			validate += chkXsAnyURI(uri);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			// xml importのURIが定義されているとき、xml名前空間でも定義されているかどうか
			if (FLG_IMPORT_NEED_PREFIX) {
				if (existsNamespace(this.uri) == false) {
					validate += MispSchemaMessages.getString("MispSchema.3");
				}
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}
			
			return validate;
		}
		
		/**
		 * An empty location is allowed and skips the check entirely; only a non-empty one must
		 * parse as a URI.
		 */
		public String validateLocation(boolean blFirst) {
			String validate = "";
			
			if (location.length() > 0) {
				validate += chkXsAnyURI(location);
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}
			return validate;
		}
		
		public int getIndex() {
			return index;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		/**
		 * Copies uri and location into im; the index of im is untouched.
		 */
		public void copy(MispSchemaImport im) {
			im.uri = this.uri;
			im.location = this.location;
		}

		/**
		 * Compares uri and location only, never the index.
		 */
		public boolean equals(Object obj){
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof MispSchemaImport)) {
				return false;
			}

			MispSchemaImport im = (MispSchemaImport) obj;
			if (!(im.uri.equals(this.uri))) {
				return false;
			}
			if (!(im.location.equals(this.location))) {
				return false;
			}
			return true;
		}

		public String toString() {
			return this.uri;
		}
		
	}
	
	/**
	 * A named complex type with ordered attribute and element lists. addComplexType sets schema;
	 * the duplicate-name check and setNameUpdateReference use the enclosing schema's lists
	 * directly.
	 */
	public class MispSchemaComplexType  implements Cloneable {
		// xml 親のSchema 双方向リンク
		MispSchema schema;
		// xml complexType name
		String name = "";
		// xml complexType extension
		String extension = "";
		// xml attributeのリスト
		List attributeList = new ArrayList();
		// xml elementのリスト
		List elementList = new ArrayList();
		// リストのインデックス
		private int index = -1;

		/**
		 * Checks name, extension, attributes, then elements; the two list checks hand each list to
		 * MispSchemaUtil.validateList with the same blFirst.
		 */
		public String validate(boolean blFirst) {
			String validate = "";
			
			validate += this.validateName(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			validate += this.validateExtension(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			validate += this.validateAttributeList(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			validate += this.validateElementList(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			return validate;
		}

		public String validateName(boolean blFirst) {
			String validate = "";
			
			// xml nameのチェック
			if (name.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.4") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			// xml nameの値異常
			validate += chkXsNCName(name);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			// 同名のcomplexTypeが重複していればエラー（自身はスキップ）
			for (int cnt = 0; cnt < complexTypeList.size(); cnt++) {
				if (cnt == this.index) {
					continue; // 自身
				}

				if (((MispSchemaComplexType)complexTypeList.get(cnt)).getName().equals(this.name) == true) {
					validate += MispSchemaMessages.getString("MispSchema.5") + MispSchema.CRLF;
				}
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}
			
			return validate;
		}

		/**
		 * extension is optional; when present it must be a QName, but it is not looked up among
		 * the known types.
		 */
		public String validateExtension(boolean blFirst) {
			String validate = "";
			// xml extensionのチェック
			if (extension.length() > 0) {
				validate += chkXsQName(extension);
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}
			return validate;
		}
		
		public String validateAttributeList(boolean blFirst) {
			return MispSchemaUtil.validateList(this.attributeList, blFirst);
		}

		public String validateElementList(boolean blFirst) {
			return MispSchemaUtil.validateList(this.elementList, blFirst);
		}
		
		public int getIndex() {
			return index;
		}

		public int getAttributeSize() {
			return this.attributeList.size();
		}
		
		public Object[] getAttributeArray() {
			return this.attributeList.toArray();
		}
		
		/**
		 * Throws IndexOutOfBoundsException for a position outside the list, as List.get does.
		 */
		public MispSchemaAttribute getAttribute(int index) {
			return (MispSchemaAttribute) this.attributeList.get(index);
		}
		
		// 同じ名前のをすべて返す
		public Object[] findAttributes(String name) {
			// Matching is exact and case-sensitive; an empty array means no attribute has that
			// name.
			List rc = new ArrayList();
			for (int cnt = 0; cnt < this.attributeList.size(); cnt++) {
				MispSchemaAttribute attr = (MispSchemaAttribute)this.attributeList.get(cnt); 
				if (attr.name.equals(name) == true ) {
					rc.add(attr);
				}
			}
			return rc.toArray();
		}
		/**
		 * Creates an attribute owned by this type. An index in 0..size-1 inserts there and
		 * renumbers the whole list; any other value, such as -1 or size, appends. For an append
		 * the preassigned size is already right: the fourth attribute gets index 3.
		 */
		public MispSchemaAttribute addAttribute(int index) {
			MispSchemaAttribute attr = new MispSchemaAttribute();
			attr.index = this.attributeList.size();
			attr.flgRoot = false;
			attr.parentCt = this;
			if (index >= 0 && index < this.attributeList.size()) {
				this.attributeList.add(index, attr);
				updateAttributeIndex(0);
			} else {
				this.attributeList.add(attr);
			}
			return attr;
		}
		
		/**
		 * Out-of-range positions are ignored. After removal only entries from the removed position
		 * onward are renumbered, because those before it keep their places.
		 */
		public void delAttribute(int index) {
			if (index < 0 || index >= this.attributeList.size()) {
				return;
			}
			this.attributeList.remove(index);
			updateAttributeIndex(index);
		}
		
		/**
		 * indexOf uses equals, which compares name, type and indexedFlg, so the first attribute
		 * with the same content is the one removed; when none matches, -1 makes the call do
		 * nothing.
		 */
		public void delAttribute(MispSchemaAttribute attr) {
			delAttribute(this.attributeList.indexOf(attr));
		}
		
		// 指定したAttributeの順序を、delta移動させる
		public void moveAttribute(MispSchemaAttribute attr, int delta) {
			// indexOf matches by content, as in delAttribute. The target is clamped to 0..size and
			// the two positions are swapped, not shifted: in [A,B,C], moving A by +2 gives
			// [C,B,A], and moving C by -5 clamps to 0 and also gives [C,B,A]; a target at size or
			// beyond, such as A by +5, leaves the list unchanged.
			int oldIndex = this.attributeList.indexOf(attr);
			if (oldIndex < 0 || oldIndex >= this.attributeList.size()) {
				return;
			}
			
			int newIndex = oldIndex + delta;
			if (newIndex < 0) {
				newIndex = 0;
			}
			if (newIndex > this.attributeList.size()) {
				newIndex = this.attributeList.size();
			}
			if (newIndex < 0 || newIndex >= this.attributeList.size()) {
				return;
			}
			if (oldIndex == newIndex) {
				return;
			}
			Object org = this.attributeList.get(newIndex);
			this.attributeList.set(newIndex, attr);
			this.attributeList.set(oldIndex, org);
			
			// Renumbers from 0 because the two swapped positions may lie anywhere in the list.
			updateAttributeIndex(0);
		}
		
		/**
		 * Writes each entry's position into its index so the self-skip in validateName and the
		 * number in toString stay correct; a negative start is treated as 0.
		 */
		private void updateAttributeIndex(int start) {
			if (start < 0) {
				start = 0;
			}
			for (int cnt = start; cnt < this.attributeList.size(); cnt++) {
				((MispSchemaAttribute)this.attributeList.get(cnt)).index = cnt;
			}
		}
		
		public int getElementSize() {
			return this.elementList.size();
		}
		
		public Object[] getElementArray() {
			return this.elementList.toArray();
		}
		
		public MispSchemaElement getElement(int index) {
			return (MispSchemaElement) this.elementList.get(index);
		}

		// 同じ名前のをすべて返す
		public Object[] findElements(String name) {
			List rc = new ArrayList();
			for (int cnt = 0; cnt < this.elementList.size(); cnt++) {
				MispSchemaElement em = (MispSchemaElement)this.elementList.get(cnt); 
				if (em.name.equals(name) == true ) {
					rc.add(em);
				}
			}
			return rc.toArray();
		}
		/**
		 * Same placement rules as addAttribute. Elements created here have a parentCt, which makes
		 * their duplicate check compare against this type's elementList instead of the root
		 * elements.
		 */
		public MispSchemaElement addElement(int index) {
			MispSchemaElement em = new MispSchemaElement();
			em.index = this.elementList.size();
			em.flgRoot = false;
			em.parentCt = this;
			if (index >= 0 && index < this.elementList.size()) {
				this.elementList.add(index, em);
				updateElementIndex(0);
			} else {
				this.elementList.add(em);
			}
			return em;
		}

		// 指定したElementの順序を、delta移動させる
		public void moveElement(MispSchemaElement em, int delta) {
			int oldIndex = this.elementList.indexOf(em);
			if (oldIndex < 0 || oldIndex >= this.elementList.size()) {
				return;
			}
			
			int newIndex = oldIndex + delta;
			if (newIndex < 0) {
				newIndex = 0;
			}
			if (newIndex > this.elementList.size()) {
				newIndex = this.elementList.size();
			}
			if (newIndex < 0 || newIndex >= this.elementList.size()) {
				return;
			}
			if (oldIndex == newIndex) {
				return;
			}
			Object org = this.elementList.get(newIndex);
			this.elementList.set(newIndex, em);
			this.elementList.set(oldIndex, org);
			
			updateElementIndex(0);
		}
		
		/**
		 * Out-of-range positions are ignored; only the entries after the removed one are
		 * renumbered.
		 */
		public void delElement(int index) {
			if (index < 0 || index >= this.elementList.size()) {
				return;
			}
			this.elementList.remove(index);
			updateElementIndex(index);
		}
		/**
		 * Locates by equals, that is by name, type, occurrences and indexedFlg, so the first
		 * content-equal element is removed.
		 */
		public void delElement(MispSchemaElement em) {
			this.delElement(this.elementList.indexOf(em));
		}

		private void updateElementIndex(int start) {
			if (start < 0) {
				start = 0;
			}
			for (int cnt = start; cnt < this.elementList.size(); cnt++) {
				((MispSchemaElement)this.elementList.get(cnt)).index = cnt;
			}
		}
		
		/**
		 * Returns attributes first, then elements, each in list order, as a new array; changing
		 * the array does not change either list.
		 */
		public Object[] getAttributeElementArray() {
			List attributeElementList = new ArrayList();
			attributeElementList.addAll(this.attributeList);
			attributeElementList.addAll(this.elementList);
			return attributeElementList.toArray();
		}
		
		public int getAttributeElementSize() {
			return this.attributeList.size() + this.elementList.size();
		}
		
		public String getExtension() {
			return extension;
		}

		public void setExtension(String extension) {
			this.extension = extension;
		}

		public String getName() {
			return name;
		}

		/**
		 * Changes only this name; elements typed with the old name keep it, unlike with
		 * setNameUpdateReference.
		 */
		public void setName(String name) {
			this.name = name;
		}
		
		// 名前が変更された場合は、参照されている場所に反映する 
		public void setNameUpdateReference(String newName) {
			String oldName = this.name;
			this.name = newName;
			
			// complexを参照しているelementと差し替え
			for (int cnti = 0; cnti < rootElementList.size(); cnti++) {
				MispSchemaElement em = (MispSchemaElement)rootElementList.get(cnti);
				if (em.type.equals(oldName) == true) {
					// 同じ名前の場合
					em.type = newName;
				}
			}
			// 繰り返す
			for (int cnti = 0; cnti < complexTypeList.size(); cnti++) {
				MispSchemaComplexType ct = (MispSchemaComplexType)complexTypeList.get(cnti);
				for (int cntj = 0; cntj < ct.elementList.size(); cntj++) {
					MispSchemaElement em = (MispSchemaElement)ct.elementList.get(cntj);
					if (em.type.equals(oldName) == true) {
						// 同じ名前の場合
						em.type = newName;
					}
				}
			}
		}

		public MispSchema getSchema() {
			return schema;
		}

		/**
		 * Copies into ct: name and extension, then clears ct's attribute and element lists before
		 * handing ct and this object's lists to MispSchemaUtil, so ct's former children are
		 * dropped first.
		 */
		public void copy(MispSchemaComplexType ct) {
			ct.name = new String(name);
			ct.extension = new String(extension);

			ct.attributeList.clear();

			MispSchemaUtil.copyMispSchemaComplexTypeList(ct, this.attributeList);
			ct.elementList.clear();
			MispSchemaUtil.copyMispSchemaComplexTypeList(ct, this.elementList);
		}
		
		/**
		 * Equality covers name, extension and both child lists through MispSchemaUtil.equalsList;
		 * index and schema are not compared.
		 */
		public boolean equals(Object obj){
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof MispSchemaComplexType)) {
				return false;
			}

			MispSchemaComplexType ct = (MispSchemaComplexType) obj;
			if (!(ct.name.equals(this.name))) {
				return false;
			}
			
			if (!(ct.extension.equals(this.extension))) {
				return false;
			}
			
			if (MispSchemaUtil.equalsList(ct.attributeList, this.attributeList) == false) {
				return false;
			}

			if (MispSchemaUtil.equalsList(ct.elementList, this.elementList) == false) {
				return false;
			}
			return true;
		}

		public String toString() {
			return this.name;
		}
	}
	
	/**
	 * An attribute of a complex type. validateName reads parentCt, so an attribute needs to be
	 * created through addAttribute before it is validated.
	 */
	public class MispSchemaAttribute implements Cloneable {
		// ルート要素かどうか
		boolean flgRoot;
		// xml complexType Attribute 双方向リンク
		MispSchemaComplexType parentCt;
		// xml complexType Attribute name
		String name = "";
		// xml complexType Attribute type
		String type = "";
		// xml attributes index flg
		boolean indexedFlg = false;
		// リストのインデックス
		private int index = -1;

		/**
		 * Name is checked before type, so with blFirst true a bad name hides any type problem.
		 */
		public String validate(boolean blFirst) {
			String validate = "";
			
			validate += this.validateName(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			validate += this.validateType(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			return validate;
		}

		public String validateName(boolean blFirst) {
			String validate = "";
			
			// xml attributeのnameチェック
			if (name.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.6") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			// xml attributeのnameの値異常
			validate += chkXsNCName(name);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			// 同名のattributeが重複していればエラー（自身はスキップ）
			for (int cnt = 0; cnt < this.parentCt.attributeList.size(); cnt++) {
				if (cnt == this.index) {
					continue; // 自身
				}

				if (((MispSchemaAttribute)this.parentCt.attributeList.get(cnt)).getName().equals(this.name) == true) {
					validate += MispSchemaMessages.getString("MispSchema.7") + MispSchema.CRLF;
				}
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}
			return validate;
		}

		public String validateType(boolean blFirst) {
			String validate = "";
			
			// xml attributeのtypeチェック
			if (type.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.8") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			// xml attributeのtypeの値異常
			validate += chkXsQName(type);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			// After the syntax check the type must be built-in, or carry a prefix that maps
			// through namespaceList to a URI listed in importList; complex type names are not
			// accepted for attributes.
			if (isValidAttributeType(type) == false) {
				validate += MispSchemaMessages.getString("MispSchema.9") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			return validate;
		}
		
		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public boolean isIndexedFlg() {
			return indexedFlg;
		}

		public void setIndexedFlg(boolean indexedFlg) {
			this.indexedFlg = indexedFlg;
		}

		/**
		 * parentCt and index are not copied, so the target keeps its own owner and position.
		 */
		public void copy(MispSchemaAttribute attr) {
			attr.name = new String(name);
			attr.type = new String(type);
			attr.flgRoot = this.flgRoot;
			attr.indexedFlg = this.indexedFlg;
		}

		/**
		 * flgRoot, parentCt and index take no part in equality.
		 */
		public boolean equals(Object obj){
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof MispSchemaAttribute)) {
				return false;
			}

			MispSchemaAttribute attr = (MispSchemaAttribute) obj;
			if (!(attr.name.equals(this.name))) {
				return false;
			}
			if (!(attr.type.equals(this.type))) {
				return false;
			}
			if (attr.indexedFlg != this.indexedFlg) {
				return false;
			}
			return true;
		}

		/**
		 * Positions are shown 1-based: index 2, name stopId and type xs:string give
		 * 3:stopId/xs:string.
		 */
		public String toString() {
			return "" + (this.index + 1) + ":" + this.name + "/" + this.type;
		}

		public MispSchemaComplexType getParentCt() {
			return parentCt;
		}
	}
	/**
	 * Used both for top-level elements, where parentCt is null and flgRoot true, and for elements
	 * inside a complex type. minOccurs and maxOccurs are strings defaulting to 1, which lets
	 * unbounded be stored.
	 */
	public class MispSchemaElement implements Cloneable {
		// xml complexType Element 双方向リンク
		MispSchemaComplexType parentCt;
		// ルート要素かどうか
		boolean flgRoot = false;
		// Feature要素かどうか
		boolean flgFeature = false;
		// xml complexType Element name
		String name = "";
		// xml complexType Element type
		String type = "";
		// xml complexType Element minOccurs
		String minOccurs = "1";
		// xml complexType Element maxOccurs
		String maxOccurs = "1";
		// xml elements index flg
		boolean indexedFlg = false;
		// リストのインデックス
		private int index = -1;
		
		/**
		 * Checks run as name, type, minOccurs, maxOccurs; both occurrence checks repeat the
		 * empty-name test, so with blFirst false an element without a name collects that message
		 * from each of them as well.
		 */
		public String validate(boolean blFirst) {
			String validate = "";
			
			validate += this.validateName(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			validate += this.validateType(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			validate += this.validateMinOccurs(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			validate += this.validateMaxOccurs(blFirst);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			return validate;
		}
		
		/**
		 * unbounded is accepted as it stands; any other value must be digits only. chkNum's
		 * pattern also matches an empty string, so a blank maxOccurs passes here while
		 * getMaxOccursVal turns it into -1.
		 */
		public String validateMaxOccurs(boolean blFirst) {
			String validate = "";
			
			// nameの未指定チェック
			if (name.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.6") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			if (maxOccurs.equals("unbounded") == false) {
				// maxOccursの値異常
				validate += chkNum(maxOccurs);
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}

			return validate;
		}

		/**
		 * Only digits are allowed, so unbounded or a signed value such as -1 is rejected here.
		 */
		public String validateMinOccurs(boolean blFirst) {
			String validate = "";
			
			// nameの未指定チェック
			if (name.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.6") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			// minOccursの値異常
			validate += chkNum(minOccurs);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			return validate;
		}

		/**
		 * The Feature element goes to its own rules and so never takes part in the duplicate-name
		 * check.
		 */
		public String validateName(boolean blFirst) {
			String validate = "";
			
			if (flgFeature == true) {
				return validateFeatureTypeElementName(blFirst);
			}
			
			// xml elementのnameチェック
			if (name.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.11") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			// xml elementのnameの値異常
			validate += chkXsNCName(name);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			// 同名のelementが重複していればエラー（自身はスキップ）
			// A root element other than the Feature is compared with the other root elements.
			List siblings = (this.parentCt != null) ? this.parentCt.elementList : rootElementList;
			// The Feature element sits in rootElementList, so another root element with its name
			// is reported. The self-skip needs index to match the position in the chosen list, and
			// each clash adds one message when blFirst is false.
			for (int cnt = 0; cnt < siblings.size(); cnt++) {
				if (cnt == this.index) {
					continue; // 自身
				}

				if (((MispSchemaElement)siblings.get(cnt)).getName().equals(this.name) == true) {
					validate += MispSchemaMessages.getString("MispSchema.12") + MispSchema.CRLF;
				}
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}
			return validate;
		}

		public String validateType(boolean blFirst) {
			String validate = "";
			
			if (flgFeature == true) {
				return validateFeatureTypeElementType(blFirst);
			}
			
			// xml elementのtypeチェック
			if (type.length() <= 0) {
				validate += MispSchemaMessages.getString("MispSchema.13") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			// xml elementのtypeの値異常
			validate += chkXsQName(type);
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}

			// complex自身を参照していないか
			if (this.parentCt != null && type.equals(this.parentCt.name) == true) {
				validate += MispSchemaMessages.getString("MispSchema.14") + MispSchema.CRLF;
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}

			// Accepted types are built-in names, prefixed import types, or unprefixed complex type
			// names of this schema.
			if (isValidElementType(type) == false) {
				validate += MispSchemaMessages.getString("MispSchema.15") + MispSchema.CRLF;
			}
			if (validate.length() > 0 && blFirst == true) {
				return validate; // 最初の１件だけ返す
			}
			
			return validate;
		}
		
		/**
		 * With FLG_FEATURETYPE_MUST true an empty name fails and the name is always
		 * NCName-checked; with it false an empty name is allowed and skips the syntax check.
		 */
		private String validateFeatureTypeElementName(boolean blFirst) {
			String validate = "";

			if (FLG_FEATURETYPE_MUST == true) {
				if (name.length() <= 0) {
					validate += MispSchemaMessages.getString("MispSchema.16") + MispSchema.CRLF;
				}
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}
			
			// 随意指定でかつnameが未指定の場合はチェックしない
			if (FLG_FEATURETYPE_MUST == true || name.length() > 0) {
				// xml elementのnameの値異常
				validate += chkXsNCName(name);
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}
			
			return validate;
		}
		
		/**
		 * The Feature element's type must name a complex type of this schema; a built-in or
		 * imported type fails with the last message even when its syntax is valid.
		 */
		private String validateFeatureTypeElementType(boolean blFirst) {
			String validate = "";
			
			// 随意指定でかつnameが未指定の場合はチェックしない
			if (FLG_FEATURETYPE_MUST == true || name.length() > 0) {
				// xml elementのtypeチェック
				if (type.length() <= 0) {
					validate += MispSchemaMessages.getString("MispSchema.17") + MispSchema.CRLF;
				}
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}

				// xml elementのtypeの値異常
				validate += chkXsQName(type);
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
				if (isValidFeatureElementType(type) == false) {
					validate += MispSchemaMessages.getString("MispSchema.18") + MispSchema.CRLF;
				}
				if (validate.length() > 0 && blFirst == true) {
					return validate; // 最初の１件だけ返す
				}
			}
			return validate;
		}
		
		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getMaxOccurs() {
			return maxOccurs;
		}

		/**
		 * Returns -1 whenever the string is not an int: unbounded, an empty value, or a number
		 * above Integer.MAX_VALUE such as 3000000000.
		 */
		public int getMaxOccursVal() {
			try {
				return Integer.parseInt(maxOccurs);
			} catch(Exception e) {
				return -1;
			}
		}

		public void setMaxOccurs(String maxOccurs) {
			this.maxOccurs = maxOccurs;
		}

		public String getMinOccurs() {
			return minOccurs;
		}

		/**
		 * Same conversion as getMaxOccursVal, with -1 on any parse failure.
		 */
		public int getMinOccursVal() {
			try {
				return Integer.parseInt(minOccurs);
			} catch(Exception e) {
				return -1;
			}
		}
		
		public void setMinOccurs(String minOccurs) {
			this.minOccurs = minOccurs;
		}

		public boolean isIndexedFlg() {
			return indexedFlg;
		}

		public void setIndexedFlg(boolean indexedFlg) {
			this.indexedFlg = indexedFlg;
		}

		/**
		 * Copies every field into em except parentCt and index.
		 */
		public void copy(MispSchemaElement em) {
			em.name = new String(name);
			em.type = new String(type);
			em.flgRoot = this.flgRoot;
			em.indexedFlg = this.indexedFlg;
			em.flgFeature = this.flgFeature;

			em.maxOccurs = new String(maxOccurs);
			em.minOccurs = new String(minOccurs);
		}

		/**
		 * flgRoot, flgFeature, parentCt and index are not compared, so a Feature element equals a
		 * plain element with the same values.
		 */
		public boolean equals(Object obj){
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof MispSchemaElement)) {
				return false;
			}

			MispSchemaElement em = (MispSchemaElement) obj;
			if (!(em.name.equals(this.name))) {
				return false;
			}
			if (!(em.type.equals(this.type))) {
				return false;
			}
			if (!(em.maxOccurs.equals(this.maxOccurs))) {
				return false;
			}
			if (!(em.minOccurs.equals(this.minOccurs))) {
				return false;
			}
			if (em.indexedFlg != this.indexedFlg) {
				return false;
			}
			return true;
		}

		public String toString() {
			return "" + (this.index + 1) + ":" + this.name + "/" + this.type;
		}
		
		/**
		 * Resolves the type only when it classifies as GRP_COMPLEX and returns the first complex
		 * type with that name; built-in, imported and unknown types give null.
		 */
		public MispSchemaComplexType findComplexType() {
			if (getElementTypeGrp(type) == GRP_COMPLEX) {
				return findComplexTypeByName(type);
			}
			return null;
		}

		public MispSchemaComplexType getParentCt() {
			return parentCt;
		}
	}

	public int getComplexTypeSize() {
		return this.complexTypeList.size();
	}
	
	public Object[] getComplexTypeArray() {
		return this.complexTypeList.toArray();
	}
	
	public MispSchemaComplexType getComplexType(int index) {
		return (MispSchemaComplexType) this.complexTypeList.get(index);
	}
	
	/**
	 * Always appends; the new type's index is its position and schema points back at this schema.
	 */
	public MispSchemaComplexType addComplexType() {
		MispSchemaComplexType ct = new MispSchemaComplexType();
		ct.index = this.complexTypeList.size();
		ct.schema = this;
		this.complexTypeList.add(ct);
		return ct;
	}
	
	/**
	 * Removal does not rewrite element types that named the removed type; getElementTypeGrp then
	 * classifies them as unknown unless another type has the same name.
	 */
	public void delComplexType(int index) {
		if (index < 0 || index >= this.complexTypeList.size()) {
			return;
		}
		this.complexTypeList.remove(index);
		updateComplexTypeIndex(index);
	}
	
	/**
	 * Keeps each type's index equal to its position, which validateName uses to skip itself.
	 */
	private void updateComplexTypeIndex(int start) {
		if (start < 0) {
			start = 0;
		}
		for (int cnt = start; cnt < this.complexTypeList.size(); cnt++) {
			((MispSchemaComplexType)this.complexTypeList.get(cnt)).index = cnt;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getImportSize() {
		return this.importList.size();
	}
	
	public Object[] getImportArray() {
		return this.importList.toArray();
	}
	
	public MispSchemaImport getImport(int index) {
		return (MispSchemaImport) this.importList.get(index);
	}
	
	/**
	 * Always appends and stamps the new entry with its position.
	 */
	public MispSchemaImport addImport() {
		MispSchemaImport im = new MispSchemaImport();
		im.index = this.importList.size();
		this.importList.add(im);
		return im;
	}
	
	public void delImport(int index) {
		if (index < 0 || index >= this.importList.size()) {
			return;
		}
		this.importList.remove(index);
		updateImportIndex(index);
	}
	
	private void updateImportIndex(int start) {
		if (start < 0) {
			start = 0;
		}
		for (int cnt = start; cnt < this.importList.size(); cnt++) {
			((MispSchemaImport)this.importList.get(cnt)).index = cnt;
		}
	}
	
	public int getNamespaceSize() {
		return this.namespaceList.size();
	}
	
	public Object[] getNamespaceArray() {
		return this.namespaceList.toArray();
	}
	
	public MispSchemaNamespace getNamespace(int index) {
		return (MispSchemaNamespace) this.namespaceList.get(index);
	}
	
	/**
	 * Always appends and stamps the new declaration with its position.
	 */
	public MispSchemaNamespace addNamespace() {
		MispSchemaNamespace ns = new MispSchemaNamespace();
		ns.index = this.namespaceList.size();
		this.namespaceList.add(ns);
		return ns;
	}

	public void delNamespace(int index) {
		if (index < 0 || index >= this.namespaceList.size()) {
			return;
		}
		this.namespaceList.remove(index);
		updateNamespaceIndex(index);
	}
	
	private void updateNamespaceIndex(int start) {
		if (start < 0) {
			start = 0;
		}
		for (int cnt = start; cnt < this.namespaceList.size(); cnt++) {
			((MispSchemaNamespace)this.namespaceList.get(cnt)).index = cnt;
		}
	}
	
	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public int getRootElementSize() {
		return this.rootElementList.size();
	}
	
	public Object[] getRootElementArray() {
		return this.rootElementList.toArray();
	}
	
	/**
	 * The Feature element is whatever sits at root position 0, which the constructor fills.
	 */
	public MispSchemaElement getFeatureElement() {
		return getRootElement(0);
	}
	
	public MispSchemaElement getRootElement(int index) {
		return (MispSchemaElement) this.rootElementList.get(index);
	}
	
	/**
	 * Root elements have a null parentCt, and that null makes validateName and validateType treat
	 * them as top-level. The new element is not flagged as Feature.
	 */
	public MispSchemaElement addRootElement() {
		MispSchemaElement rootEm = new MispSchemaElement();
		rootEm.index = this.rootElementList.size();
		rootEm.flgRoot = true;
		rootEm.parentCt = null;
		this.rootElementList.add(rootEm);
		return rootEm;
	}
	
	/**
	 * Matches the URI exactly against declared namespaces; the first match is used.
	 */
	public boolean existsNamespace(String uri) {
		MispSchemaNamespace ns = findNamespaceByUri(uri);
		return ns != null;
	}

	public boolean existsNamespacePrefix(String prefix) {
		MispSchemaNamespace ns = findNamespaceByPrefix(prefix);
		return ns != null;
	}

	public boolean existsImportNamespace(String uri) {
		MispSchemaImport im = findImportByUri(uri);
		return im != null;
	}
	
	// 指定した接頭辞のURIが、importの定義として存在するかどうかを返す
	public boolean existsImportNamespacePrefix(String prefix) {
		// Resolves in two steps, prefix to namespace URI, then URI to import. With a declaration
		// gml for URI U and an import of U it returns true; an import of U without a declaration
		// for the prefix gives false. Only the first declaration with that prefix is used.
		MispSchemaNamespace ns = findNamespaceByPrefix(prefix);
		if (ns != null) {
			MispSchemaImport im = findImportByUri(ns.uri);
			return im != null;
		}
		return false;
	}
	
	// 指定したelementのタイプが有効かどうかの判定
	public boolean isValidElementType(String typeName) {
		// Any group except unknown counts, so built-in, import and complex names all pass.
		return getElementTypeGrp(typeName) != -1;
	}
	
	// 指定したFeatureElementのタイプが有効かどうかの判定
	public boolean isValidFeatureElementType(String typeName) {
		return getElementTypeGrp(typeName) == GRP_COMPLEX;
	}
	
	// 指定したattributeのタイプが有効かどうかの判定
	public boolean isValidAttributeType(String typeName) {
		return getAttributeTypeGrp(typeName) != -1;
	}

	// 指定したattributeのタイプの属性を判定
	// 戻り値は　-1:不明 0:Builtin 1:importの内部の要素 
	public int getAttributeTypeGrp(String typeName) {
		// 組み込み属性を判定
		if (MispSchemaBuiltIn.isBuiltinAttributeType(typeName) == true) {
			return GRP_BUILTIN;
		}

		// 属性がimport内の要素かどうかの判定
		int index = typeName.indexOf(":"); 
		// A prefix needs at least one character before the first colon; a leading colon or no
		// colon ends in GRP_UNKNOWN for attributes.
		if (index > 0 ) {
			if (existsImportNamespacePrefix(typeName.substring(0, index)) == true) {
				return GRP_IMPORT;
			}
		}
		
		return GRP_UNKNOWN;
	}
	
	// 指定したelementのタイプの属性を判定
	// 戻り値は　-1:不明 0:Builtin 1:importの内部の要素 2:complexTypeで定義された要素
	public int getElementTypeGrp(String typeName) {
		// 組み込み属性を判定
		if (MispSchemaBuiltIn.isBuiltinElementType(typeName) == true) {
			return GRP_BUILTIN;
		}

		// 属性がimport内の要素かどうかの判定
		int index = typeName.indexOf(":"); 
		// Only the first colon splits prefix from local name. A name with no colon, or one
		// starting with a colon, goes to the complex type lookup: RouteType becomes GRP_COMPLEX if
		// a type with exactly that name exists.
		if (index > 0 ) {
			if (existsImportNamespacePrefix(typeName.substring(0, index)) == true) {
				return GRP_IMPORT;
			}
		} else {
			// 接頭辞がついていない場合は、同一スキーマ内のcomplexかどうか
			if (findComplexTypeByName(typeName) != null) {
				return GRP_COMPLEX;
			}
		}

		return GRP_UNKNOWN;
	}
	
	// 名前でcomplexTypeを特定し返す
	public MispSchemaComplexType findComplexTypeByName(String typeName) {
		// Linear scan in list order; with duplicate names the earliest type wins.
		for (int cnt = 0; cnt < this.complexTypeList.size(); cnt++) {
			MispSchemaComplexType ct = (MispSchemaComplexType)this.complexTypeList.get(cnt);
			if (ct.name.equals(typeName) == true) {
				return ct;
			}
		}
		return null;
	}

	// 同じ名前のをすべて返す
	public Object[] findComplexTypes(String typeName) {
		// Returns every type with the name, which shows duplicates that findComplexTypeByName
		// hides.
		List rc = new ArrayList();
		for (int cnt = 0; cnt < this.complexTypeList.size(); cnt++) {
			MispSchemaComplexType ct = (MispSchemaComplexType)this.complexTypeList.get(cnt);
			if (ct.name.equals(typeName) == true) {
				rc.add(ct);
			}
		}
		return rc.toArray();
	}
	
	// URIでnamespaceを特定し返す
	public MispSchemaNamespace findNamespaceByUri(String uri) {
		// Exact match on uri; the earliest declaration wins.
		for (int cnt = 0; cnt < this.namespaceList.size(); cnt++) {
			MispSchemaNamespace ns = (MispSchemaNamespace)this.namespaceList.get(cnt);
			if (ns.uri.equals(uri) == true) {
				return ns;
			}
		}
		return null;
	}

	// prefixでnamespaceを特定し返す
	public MispSchemaNamespace findNamespaceByPrefix(String prefix) {
		// Exact match on prefix; the earliest declaration wins, which is the one the type
		// classifiers use.
		for (int cnt = 0; cnt < this.namespaceList.size(); cnt++) {
			MispSchemaNamespace ns = (MispSchemaNamespace)this.namespaceList.get(cnt);
			if (ns.prefix.equals(prefix) == true) {
				return ns;
			}
		}
		return null;
	}

	// URIでimportを特定し返す
	public MispSchemaImport findImportByUri(String uri) {
		// Exact match on uri; the earliest import wins.
		for (int cnt = 0; cnt < this.importList.size(); cnt++) {
			MispSchemaImport im = (MispSchemaImport)this.importList.get(cnt);
			if (im.uri.equals(uri) == true) {
				return im;
			}
		}
		return null;
	}

	// 有効な属性タイプのリスト
	public String[] getValidAttributeTypes() {
		// Only built-in names; imported types are not listed although getAttributeTypeGrp accepts
		// them.
		return MispSchemaBuiltIn.getBuiltinAttributeTypes();
	}
	
	// 有効な要素タイプのリスト（組み込み＋complexType）
	public String[] getValidElementTypes() {
		// Built-in names come first, then complex type names in list order; a name shared by
		// several types appears once per type.
		String[] list1 = MispSchemaBuiltIn.getBuiltinElementTypes();
		List list2 = new ArrayList(); 
		for (int cnt = 0; cnt < list1.length; cnt++) {
			list2.add(list1[cnt]);
		}
		for (int cnt = 0; cnt < this.getComplexTypeSize(); cnt++) {
			list2.add(this.getComplexType(cnt).getName());
		}
		return (String[] )list2.toArray(new String[0]);
	}

	// Feature要素に有効なタイプのリスト（complexTypeのみ）
	public String[] getValidFeatureElementTypes() {
		// Only complex type names, matching the rule that a Feature element's type must classify
		// as GRP_COMPLEX.
		List list2 = new ArrayList(); 
		for (int cnt = 0; cnt < this.getComplexTypeSize(); cnt++) {
			list2.add(this.getComplexType(cnt).getName());
		}
		return (String[] )list2.toArray(new String[0]);
	}

	// 自身と同じ内容の別インスタンスを返す
	public Object clone() {
		// The new schema, whose constructor adds a default Feature element, is filled with copies
		// of the three strings; each list is then cleared and passed to MispSchemaUtil with the
		// source list, in the order root elements, namespaces, imports, complex types.
		MispSchema schema = new MispSchema();
		schema.id = new String(this.id);
		schema.targetNamespace = new String(this.targetNamespace);
		schema.annotation = new String(this.annotation);
		
		schema.rootElementList.clear();
		MispSchemaUtil.copyMispSchemaList(schema, this.rootElementList);
		
		schema.namespaceList.clear();
		MispSchemaUtil.copyMispSchemaList(schema, this.namespaceList);

		schema.importList.clear();
		MispSchemaUtil.copyMispSchemaList(schema, this.importList);

		schema.complexTypeList.clear();
		MispSchemaUtil.copyMispSchemaList(schema, this.complexTypeList);

		return schema;
	}
	
	/**
	 * Compares the three strings and all four lists; namespaces go through equalsList2 while the
	 * other lists use equalsList.
	 */
	public boolean equals(Object obj){
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MispSchema)) {
			return false;
		}

		MispSchema schema = (MispSchema) obj;
		if (!(schema.id.equals(this.id))) {
			return false;
		}
		if (!(schema.targetNamespace.equals(this.targetNamespace))) {
			return false;
		}
		if (!(schema.annotation.equals(this.annotation))) {
			return false;
		}
		if (MispSchemaUtil.equalsList(schema.rootElementList, this.rootElementList) == false) {
			return false;
		}
		if (MispSchemaUtil.equalsList2(schema.namespaceList, this.namespaceList) == false) {
			return false;
		}
		if (MispSchemaUtil.equalsList(schema.importList, this.importList) == false) {
			return false;
		}

		if (MispSchemaUtil.equalsList(schema.complexTypeList, this.complexTypeList) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Order: id, namespaces, imports, target namespace, annotation, root elements, complex types.
	 * With blFirst true only the first failing part reports; with false every message from every
	 * part is concatenated.
	 */
	public String validate(boolean blFirst) {
		String validate = "";

		validate += validateId(blFirst);
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}
		
		validate += validateNamespaceList(blFirst);
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}
		
		validate += validateImportList(blFirst);
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}
		
		validate += validateTargetNamespace(blFirst);
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}

		validate += validateAnnotation(blFirst);
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}

		validate += validateRootElementList(blFirst);
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}

		validate += validateComplexTypeList(blFirst);
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}

		return validate;
	}
	
	public String validateComplexTypeList(boolean blFirst) {
		return MispSchemaUtil.validateList(this.complexTypeList, blFirst);
	}
	
	/**
	 * An empty id fails first; the format test then depends on FLG_ID_ANYURITYPE, anyURI syntax
	 * when true and NCName-style ID syntax when false.
	 */
	public String validateId(boolean blFirst) {
		String validate = "";
	
		// xml idのチェック
		if (id.length() <= 0) {
			validate += MispSchemaMessages.getString("MispSchema.19") + MispSchema.CRLF;
		}
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}
		
		// xml idの値異常
		if (MispSchema.FLG_ID_ANYURITYPE) {
			validate += MispSchema.chkXsAnyURI(id);
		} else {
			validate += MispSchema.chkXsID(id);
		}
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}

		return validate;
	}
	
	public String validateImportList(boolean blFirst) {
		return MispSchemaUtil.validateList(this.importList, blFirst);
	}

	public String validateNamespaceList(boolean blFirst) {
		return MispSchemaUtil.validateList(this.namespaceList, blFirst);
	}
	
	/**
	 * Required, and must parse as a URI.
	 */
	public String validateTargetNamespace(boolean blFirst) {
		String validate = "";
		
		// xml targetNamespace属性のチェック
		if (targetNamespace.length() <= 0) {
			validate += MispSchemaMessages.getString("MispSchema.20") + MispSchema.CRLF;
		}
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}

		validate += MispSchema.chkXsAnyURI(targetNamespace);
		if (validate.length() > 0 && blFirst == true) {
			return validate; // 最初の１件だけ返す
		}
		
		return validate;
	}

	/**
	 * Applies no rule and always returns an empty string, so annotation never adds a message.
	 */
	public String validateAnnotation(boolean blFirst) {
		String validate = "";
		
		return validate;
	}

	public String validateRootElementList(boolean blFirst) {
		return MispSchemaUtil.validateList(this.rootElementList, blFirst);
	}
	
	// xml Name定義にマッチするかどうかのチェック
	public static String chkXsName(String val) {
		if (val.length() == 0) {
			return MispSchemaMessages.getString("MispSchema.21") + MispSchema.CRLF;
		}
		if (XMLChar.isNameStart(val.charAt(0)) == false) {
			// エラー
			return MispSchemaMessages.getString("MispSchema.22") + MispSchema.CRLF;
		}
		for (int i = 1; i < val.length(); i++) {
			if (XMLChar.isName(val.charAt(i)) == false) {
				// エラー
				return MispSchemaMessages.getString("MispSchema.23") + MispSchema.CRLF;
			}
		}
		return "";
	}

	// xml NCName定義にマッチするかどうかのチェック
	public static String chkXsNCName(String val) {
		if (val.length() == 0) {
			return MispSchemaMessages.getString("MispSchema.24") + MispSchema.CRLF;
		}
		if (XMLChar.isNCNameStart(val.charAt(0)) == false) {
			// エラー
			return MispSchemaMessages.getString("MispSchema.25") + MispSchema.CRLF;
		}
		for (int i = 1; i < val.length(); i++) {
			if (XMLChar.isNCName(val.charAt(i)) == false) {
				// エラー
				return MispSchemaMessages.getString("MispSchema.26") + MispSchema.CRLF;
			}
		}
		return "";
	}

	// xml QName定義にマッチするかどうかのチェック
	public static String chkXsQName(String val) {
		// Splits on a single colon. For gml:PointType both indices are 3, the prefix gml is
		// checked, then start moves to 4 and PointType is checked. Rejected at the colon test: :a
		// (index 0), a: (colon last) and a:b:c (two colons). Without a colon index is -1 and the
		// whole value is checked as one NCName.
		int index = val.indexOf((int)':');
		int lastIndex = val.lastIndexOf((int)':');
		int length = val.length();
		
		// indexOf on an empty string gives -1, so computing the indices first does no harm; this
		// test returns before charAt is reached.
		if (val.length() == 0) {
			return MispSchemaMessages.getString("MispSchema.27") + MispSchema.CRLF;
		}
		
		if (index == 0 || index == length - 1 || lastIndex != index ) {
			// エラー
			return MispSchemaMessages.getString("MispSchema.28") + MispSchema.CRLF;
		}
		
		int start = 0;
		if (index > 0) {
			if (XMLChar.isNCNameStart(val.charAt(start)) == false) {
				// エラー
				return MispSchemaMessages.getString("MispSchema.29") + MispSchema.CRLF;
			}
			for (int i = 1; i < index; i++) {
				if (XMLChar.isNCName(val.charAt(i)) == false) {
					// エラー
					return MispSchemaMessages.getString("MispSchema.30") + MispSchema.CRLF;
				}
			}
			start = index + 1;
		}

		if (XMLChar.isNCNameStart(val.charAt(start)) == false) {
			// エラー
			return MispSchemaMessages.getString("MispSchema.31") + MispSchema.CRLF;
		}
		for (int i = start + 1; i < length; i++) {
			if (XMLChar.isNCName(val.charAt(i)) == false) {
				// エラー
				return MispSchemaMessages.getString("MispSchema.32") + MispSchema.CRLF;
			}
		}
		return "";
	}

	// xml ID定義にマッチするかどうかのチェック
	public static String chkXsID(String val) {
		if (val.length() == 0) {
			return MispSchemaMessages.getString("MispSchema.33") + MispSchema.CRLF;
		}
		if (XMLChar.isNCNameStart(val.charAt(0)) == false) {
			// エラー
			return MispSchemaMessages.getString("MispSchema.34") + MispSchema.CRLF;
		}
		for (int i = 1; i < val.length(); i++) {
			if (XMLChar.isNCName(val.charAt(i)) == false) {
				// エラー
				return MispSchemaMessages.getString("MispSchema.35") + MispSchema.CRLF;
			}
		}
		// 正常
		return "";
	}
	
	// anyURI定義にマッチするかどうかのチェック
	public static String chkXsAnyURI(String val) {
		// Syntax only; building a java.net.URI does not resolve or fetch anything, and the object
		// is created just to see whether URISyntaxException is thrown.
		try {
			// Java LangのURIに委譲する
			new URI(val);
		} catch (URISyntaxException e) {
			// エラー
			return MispSchemaMessages.getString("MispSchema.36") + MispSchema.CRLF;
		}
		// 正常
		return "";
	}
	
	/**
	 * Digits only, with no length limit, so 007 and 99999999999 pass, though getMinOccursVal turns
	 * the latter into -1. The pattern also allows zero digits, so an empty string passes.
	 */
	public static String chkNum(String val) {
		if (val.matches("[0-9]*") == false) {
			// エラー
			return MispSchemaMessages.getString("MispSchema.42") + MispSchema.CRLF;
		}
		// 正常
		return "";
	}
	
	// idを返す
	public String toString() {
		// Returns the schema id.
		return this.id;
	}

}
