/*
 * Copies source location from one JSON AST node onto a BaseNode. Start and end lines and columns
 * come from its loc object, and start and end character offsets come from its two-element range
 * array.
 */
package cn.edu.allevio.codetracker.scan.core.tree.parser;

import cn.edu.allevio.codetracker.scan.constants.AstKeywords;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Extract useful infomation from ast.json
 */
public interface AstDataExtractor extends AstKeywords {

      default void setBeginAndEndFromLoc(BaseNode node, JSONObject astJsonObject) {
        if(astJsonObject == null) return ;
        JSONObject loc = astJsonObject.getJSONObject("loc");
        JSONArray range = astJsonObject.getJSONArray("range");
        // A null JSON node, or one lacking loc or range, leaves the BaseNode unchanged rather than
        // half filled.
        if(loc == null || range == null) {
            return;
        }
        node.setBeginLine(loc.getJSONObject("start").getInteger("line"));
        node.setEndLine(loc.getJSONObject("end").getInteger("line"));
        node.setBeginPosition((Integer) range.get(0));
        node.setEndPosition((Integer) range.get(1));
        node.setBeginColumn(loc.getJSONObject("start").getInteger("column"));
        node.setEndColumn(loc.getJSONObject("end").getInteger("column"));
    }
}
