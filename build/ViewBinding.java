// Writes one view-binding class per layout (what the Android Gradle plugin generates):
// <Layout>Binding in one.softcode.smsgateway.databinding, with root and one field per android:id.
// Usage: java build/ViewBinding.java <layout dir> <output dir>
import java.nio.file.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class ViewBinding {
    static String camel(String s, boolean upper) {
        StringBuilder b = new StringBuilder();
        for (String p : s.split("_")) if (!p.isEmpty()) b.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        return upper ? b.toString() : Character.toLowerCase(b.charAt(0)) + b.substring(1);
    }

    static String type(String tag) {
        return tag.contains(".") ? tag : (tag.equals("View") ? "android.view." : "android.widget.") + tag;
    }

    static void collect(Element e, Map<String, String> ids) {
        String id = e.getAttribute("android:id");
        if (id.startsWith("@+id/")) ids.put(id.substring(5), type(e.getTagName()));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) collect((Element) n, ids);
    }

    public static void main(String[] a) throws Exception {
        Path out = Paths.get(a[1], "one/softcode/smsgateway/databinding");
        Files.createDirectories(out);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(a[0]), "*.xml")) {
            for (Path f : files) {
                String layout = f.getFileName().toString().replace(".xml", "");
                String cls = camel(layout, true) + "Binding";
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getDocumentElement();
                Map<String, String> ids = new LinkedHashMap<>();
                collect(root, ids);
                StringBuilder s = new StringBuilder("package one.softcode.smsgateway.databinding;\n\n");
                s.append("import android.view.*;\nimport one.softcode.smsgateway.R;\n\n");
                s.append("public final class ").append(cls).append(" {\n");
                s.append("    public final ").append(type(root.getTagName())).append(" root;\n");
                ids.forEach((id, t) -> s.append("    public final ").append(t).append(' ').append(camel(id, false)).append(";\n"));
                s.append("\n    private ").append(cls).append("(View v) {\n");
                s.append("        root = (").append(type(root.getTagName())).append(") v;\n");
                ids.forEach((id, t) -> s.append("        ").append(camel(id, false)).append(" = v.findViewById(R.id.").append(id).append(");\n"));
                s.append("    }\n\n    public static ").append(cls).append(" inflate(LayoutInflater i) { return inflate(i, null, false); }\n\n");
                s.append("    public static ").append(cls).append(" inflate(LayoutInflater i, ViewGroup parent, boolean attach) {\n");
                s.append("        View v = i.inflate(R.layout.").append(layout).append(", parent, false);\n");
                s.append("        if (attach) parent.addView(v);\n        return new ").append(cls).append("(v);\n    }\n}\n");
                Files.writeString(out.resolve(cls + ".java"), s);
            }
        }
    }
}
