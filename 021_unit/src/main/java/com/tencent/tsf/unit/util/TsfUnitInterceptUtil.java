/*
 * Decides whether the current request falls under a unit rule by comparing rule tags with the tags
 * the request carries. Rules come from TsfUnitManager for a namespace, optionally narrowed to one
 * service. Each rule's items are tested in order, and each item combines its tag checks with AND
 * or OR. Each tag check looks up the request's value for that field and applies the tag's
 * operator. The first item that matches is stored in a thread-local on TsfUnitContextHolder, for
 * later use on the same thread.
 */
package com.tencent.tsf.unit.util;

import com.tencent.tsf.unit.context.TsfUnitContextHolder;
import com.tencent.tsf.unit.model.TsfUnitRuleInfo;
import com.tencent.tsf.unit.model.TsfUnitRuleItemInfo;
import com.tencent.tsf.unit.model.TsfUnitRuleTagInfo;
import com.tencent.tsf.unit.sync.TsfUnitManager;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.util.CollectionUtils;

public class TsfUnitInterceptUtil {

	private static final Logger logger = LoggerFactory.getLogger(TsfUnitInterceptUtil.class);

	/**
	 * 根据规则及请求流量标，判断当前请求是否有规则命中
	 */
	public static boolean checkRequestHitTsfUnitRule(String namespaceId, String serviceName) {
		if(logger.isDebugEnabled()) {
			logger.debug("[tsf-unit] CheckRequestHitTsfUnitRule start, namespaceId:{}, serviceName:{}",namespaceId,serviceName);
		}

        // An empty namespace counts as a hit without consulting any rules and without setting the
        // thread-local.
        if(StringUtils.isEmpty(namespaceId)){
            return Boolean.TRUE;
        }

		List<TsfUnitRuleInfo> unitRuleInfoList = getUnitRuleInfoList(namespaceId, serviceName);

		return checkRequestHitTsfUnitRule(namespaceId, unitRuleInfoList);
	}

	/**
	 * Uses the namespace-wide rule list when serviceName is blank (null, empty or whitespace),
	 * otherwise the list scoped to that service. Whatever TsfUnitManager returns, including null,
	 * is passed straight through.
	 */
	public static List<TsfUnitRuleInfo> getUnitRuleInfoList(String namespaceId,String serviceName){
		List<TsfUnitRuleInfo> unitRuleInfoList = null;
		if(StringUtils.isBlank(serviceName)){
			unitRuleInfoList = TsfUnitManager.getUnitRuleInfo(namespaceId);
		}else{
			unitRuleInfoList = TsfUnitManager.getUnitRuleInfo(namespaceId,serviceName);
		}
		return unitRuleInfoList;
	}

	private static boolean checkRequestHitTsfUnitRule(final String namespaceId,
			final List<TsfUnitRuleInfo> unitRuleInfoList) {

		if(logger.isDebugEnabled()) {
			logger.debug("[tsf-unit] CheckRequestHitTsfUnitRule namespaceId: {}, unitRuleInfoList: {}" , namespaceId, unitRuleInfoList);
		}

		// A null or empty rule list means no hit, and the thread-local is left untouched.
		if (CollectionUtils.isEmpty(unitRuleInfoList)){
            return false;
        }

		// Rules and their items are scanned in list order, so the first matching item wins even if
		// a later item would also match.
		for(TsfUnitRuleInfo unitRuleInfo : unitRuleInfoList){
			for(TsfUnitRuleItemInfo unitRuleItemInfo:unitRuleInfo.getUnitRuleItemList()){
				if(checkUnitRuleHit(unitRuleItemInfo)){
					if(logger.isDebugEnabled()) {
						logger.debug("[tsf-unit] CheckUnitRuleHit return true, unitRuleItemInfo:{}",unitRuleItemInfo);
					}

					// The matched item stays on the current thread for the rest of the request,
					// and nothing in this class clears it.
					TsfUnitContextHolder.TSF_UNIT_RULE_ITEM_THREADLOCAL.set(unitRuleItemInfo);
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * AND needs every tag to hit and returns at the first miss, while OR returns at the first hit.
	 * An item with no tags, or with any other relationship value, never matches. Example: with
	 * tags region=gz and user=vip and only region=gz on the request, AND gives false and OR gives
	 * true.
	 */
	public static Boolean checkUnitRuleHit(TsfUnitRuleItemInfo unitRuleItemInfo) {
		if (unitRuleItemInfo == null || CollectionUtils.isEmpty(unitRuleItemInfo.getUnitRuleTagList())) {
			return false;
		}

		if(StringUtils.equals(unitRuleItemInfo.getRelationship() , "AND")){
			for (TsfUnitRuleTagInfo unitRuleTagInfo : unitRuleItemInfo.getUnitRuleTagList()) {
				if (!checkUnitRuleTagHit(unitRuleTagInfo)) {
					return false;
				}
			}
			return true;
		}
		else if(StringUtils.equals(unitRuleItemInfo.getRelationship(), "OR")){
			for (TsfUnitRuleTagInfo unitRuleTagInfo : unitRuleItemInfo.getUnitRuleTagList()) {
				if (checkUnitRuleTagHit(unitRuleTagInfo)) {
					return true;
				}
			}
			return false;
		}

		return false;
	}

	public static Boolean checkUnitRuleTagHit(TsfUnitRuleTagInfo unitRuleTagInfo) {
		// A rule tag the request lacks, or carries with a blank value, fails before the operator
		// is applied, so NOT_EQUAL and NOT_IN also fail in that case.
		String requestTagValue = findUnitTagValue(unitRuleTagInfo.getTagField());
		if (StringUtils.isBlank(requestTagValue)) {
			return false;
		}
		return checkUnitRuleTagMatch(unitRuleTagInfo.getTagValue(), unitRuleTagInfo.getTagOperator(),
				requestTagValue);
	}

	/**
	 * 获取规则中的tag在实际请求中的值
	 * 
	 * @param unitRuleTagField
	 *            规则中的tag的属性
	 */
	public static String findUnitTagValue(String unitRuleTagField) {
		List<Tag> requestTagList = getRequestTagList();

		if ((requestTagList==null) || CollectionUtils.isEmpty(requestTagList)){
            return null;
        }

		// The first request tag whose key equals the field decides the value, and later tags with
		// the same key are ignored.
		for (Tag tag : requestTagList) {
			if (StringUtils.equals(unitRuleTagField, tag.getKey())) {
				return tag.getValue();
			}
		}
		return null;
	}

	/**
	 * TSF部署的服务子应用可能是网关拉起的 gateway-app
	 */
	public static List<Tag> getRequestTagList() {
		List<Tag> requestTagList = TsfContextCore.getCurrentTags(Tag.Scene.UNIT);
		if(logger.isDebugEnabled()) {
			logger.debug("[tsf-unit] GetRequestTagList getCurrentTags requestTagList:{}",requestTagList);
		}

		// Only in a gateway application, and only when the request has no unit-scene tags of its
		// own, does this fall back to the upstream tags.
		if(GatewayModeHolder.isGatewayApplication() && CollectionUtils.isEmpty(requestTagList)) {
			requestTagList = TsfContextCore.getUpstreamTags(Tag.Scene.UNIT);
			if(logger.isDebugEnabled()) {
				logger.debug("[tsf-unit] GetRequestTagList getUpstreamTags requestTagList:{}",requestTagList);
			}
		}
		return requestTagList;
	} 

	/**
	 * 判断规则值与实际请求值是否匹配
	 * 
	 * @param unitRuleTagValue
	 *            规则中的tag的值
	 * @param unitRuleTagOperator
	 *            规则中tag的运算符
	 * @param requestTagValue
	 *            实际请求中tag的值
	 * @return 两者是否匹配
	 */
	public static Boolean checkUnitRuleTagMatch(String unitRuleTagValue, String unitRuleTagOperator,
			String requestTagValue) {
		if (StringUtils.equals(unitRuleTagOperator, "EQUAL")) {
			return StringUtils.equals(unitRuleTagValue, requestTagValue);
		}

		if (StringUtils.equals(unitRuleTagOperator, "NOT_EQUAL")) {
			return !StringUtils.equals(unitRuleTagValue, requestTagValue);
		}

		if (StringUtils.equals(unitRuleTagOperator, "IN")) {
			// IN splits the rule value on commas without trimming, so rule "a,b" matches request
			// "b", but rule "a, b" does not.
			List<String> unitRuleTagValueList = Arrays.asList(unitRuleTagValue.split(","));
			return unitRuleTagValueList.contains(requestTagValue);
		}

		if (StringUtils.equals(unitRuleTagOperator, "NOT_IN")) {
			List<String> unitRuleTagValueList = Arrays.asList(unitRuleTagValue.split(","));
			return !unitRuleTagValueList.contains(requestTagValue);
		}

		//此处不校验表达式合法性
		if (StringUtils.equals(unitRuleTagOperator, "REGEX")) {
			// Pattern.matches must cover the whole request value, so rule t2.* matches t2213131,
			// but rule t2 alone does not.
			return requestTagValue != null ? Pattern.matches(unitRuleTagValue, requestTagValue) : false;
		}

		// Any other operator, including null, gives no match.
		return false;
	}

	/**
	 * Running this prints true, because t2.* matches the whole of t2213131.
	 */
	public static void main(String[] args) {
		System.out.println(Pattern.matches("t2.*","t2213131"));
	}

}
