package app.mahjong.assist;

import org.json.JSONObject;

/** 一条事件：类型、时间戳与 JSON 数据。 */
public record ServerEvent(String type, long timestamp, JSONObject payload) {}
