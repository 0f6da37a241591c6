package com.talbera.transaction.api

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.CouponBean
import com.talbera.basic.bean.ExchangeCPhoneResultBean
import com.talbera.basic.bean.PlaceOrderBean
import com.talbera.basic.bean.ProductBean
import com.talbera.transaction.bean.CalculatePriceBean
import com.talbera.transaction.bean.CalculatePriceRequestBean
import com.talbera.transaction.bean.OrderDetailBean
import com.talbera.transaction.bean.OrderListBean
import com.talbera.transaction.bean.PayModeBean
import com.talbera.transaction.bean.PayRequestBean
import com.talbera.transaction.bean.ProductDetailBean
import com.talbera.transaction.bean.RedeemRecordBean
import com.talbera.transaction.bean.RetainGood
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface TransactionApiInterface {



    /**
     * 获取支付方式列表
     * @param supportOverseaPay 是否是海外支付
     */
    @Headers("domain:core_host")
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/trade/order/payWay")
    suspend fun fetchPayModes(
        @Field("supportOverseaPay") supportOverseaPay: Int
    ): ApiBaseResult<List<PayModeBean>?>?

    /**
     * 获取商品列表
     * @param bizType 商品类型
     * @param instanceId 实例id
     * @param productType 商品版本类型
     * @param allProduct 是否获取全部商品
     */
    @Headers("domain:core_host")
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/trade/spu-list")
    suspend fun fetchProductList(
        @Field("bizType") bizType: String,
        @Field("instanceId") instanceId: Long,
        @Field("productType") productType: String,
        @Field("allProduct") allProduct: Int
    ): ApiBaseResult<List<ProductBean>?>?

    /**
     * 获取商品详情
     * @param spuId 商品ID
     * @param bizType 指定实例类型
     * @param instanceId 实例id
     */
    @Headers("domain:core_host")
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/trade/spu-get")
    suspend fun fetchProductDetail(
        @Field("spuId") spuId: Long,
        @Field("bizType") bizType: String,
        @Field("ipType") ipType: String,
        @Field("instanceId") instanceId: Long
    ): ApiBaseResult<ProductDetailBean?>?

    /**
     * 获取订单列表
     * @param productTypes 商品类型
     * @param ordType 订单类型
     * @param aggregateParam 关键字
     * @param pageNo 页码
     * @param pageSize 分页大小
     */
    @Headers("domain:core_host")
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/trade/order/page")
    suspend fun fetchOrderPage(@Field("productTypes") productTypes: String,
                               @Field("ordType") ordType: String,
                               @Field("keyword") aggregateParam: String,
                               @Field("pageNo") pageNo: Int,
                               @Field("pageSize") pageSize: Int
    ): ApiBaseResult<ApiResultList<List<OrderListBean>?>>?

    /**
     * 获取订单详情
     * @param orderId 订单ID
     */
    @Headers("domain:core_host")
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/trade/order/detail")
    suspend fun fetchOrderDetail(@Field("orderId") orderId: Long): ApiBaseResult<OrderDetailBean?>?

    /**
     * 获取商品的优惠券
     * @param goodsId 商品id
     */
    @FormUrlEncoded
    @POST("")
    suspend fun fetchCouponByGood(@Field("goodsId") goodsId: Long): ApiBaseResult<CouponBean?>?

    /**
     * 根据产品类型获取商品列表（简要信息）
     @param productType 产品类型
     */
    @Headers("domain:core_host")
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/trade/spu-simple-list")
    suspend fun fetchSpuSimpleList(@Field("productType") productType: String): ApiBaseResult<List<ProductBean>?>?

    /**
     * 根据产品id获取商品挽留弹窗
     @param goodsId 产品id
     */
    @FormUrlEncoded
    @POST("")
    suspend fun fetchRetainGood(@Field("goodsId") goodsId: Long): ApiBaseResult<RetainGood?>?

    /**
     * 获取优惠券列表
     * @param couponStatus 状态
     * @param current 页码
     */
    @FormUrlEncoded
    @POST("")
    suspend fun fetchCoupons(@Field("couponStatus") couponStatus: String, @Field("current") current: Int): ApiBaseResult<ApiResultList<List<CouponBean>?>?>?

    /**
     * 计算订单金额
     * @param items 参数
     */
    @Headers("domain:pay_host")
    @POST("/saas-api/cloud-client/trade/order/settlement")
    suspend fun calculatePrice(@Body items: CalculatePriceRequestBean): ApiBaseResult<CalculatePriceBean?>?

    /**
     * 下单接口
     * @param request 请求参数
     */
    @Headers("domain:pay_host")
    @POST("/saas-api/cloud-client/trade/order/gateway")
    suspend fun placeOrder(@Body request: PayRequestBean): ApiBaseResult<PlaceOrderBean?>?



    /**
     * 获取优惠券列表
     * @param goodsId 商品id
     */
    @FormUrlEncoded
    @POST
    suspend fun fetchGoodsCoupons(@Url url: String, @Field("goodsId") goodsId: Long): ApiBaseResult<List<CouponBean>?>?

    /**
     * 兑换兑换码
     * @param redeemCodes 兑换码
     * @param type 操作类型:0新购,1续费
     * @param instanceIds 兑换到指定的实例id
     * @param osVersion 兑换实例版本
     */
    @Headers("domain:core_host")
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/asset/redeem-exchange")
    suspend fun exchangeRedeemCodes(@Field("redeemCodes")redeemCodes: String,@Field("redeemType") type:String,@Field("instanceIds")instanceIds:String,@Field("osVersion")osVersion:String):ApiBaseResult<ExchangeCPhoneResultBean?>?

    /**
     * 兑换兑换码记录获取
     * @param redeemCode 过滤兑换码
     * @param pageNo 页码
     * @param pageSize 每页数量
     */
    @Headers("domain:core_host")
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/asset/redeem-history")
    suspend fun fetchRedeemHistory(@Field("redeemCode")redeemCode: String,@Field("pageNo")pageNo: Int,@Field("pageSize")pageSize: Int):ApiBaseResult<ApiResultList<List<RedeemRecordBean>?>?>?

    /**
     * 清除兑换码记录
     */
    @Headers("domain:core_host")
    @POST("/saas-api/cloud-client/asset/redeem-clean-history")
    suspend fun clearRedeemHistory():ApiBaseResult<Any?>?
}
