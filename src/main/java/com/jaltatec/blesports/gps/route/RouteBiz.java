/*
 * Reads and writes route records through the ORMLite dao inherited from SyncBiz, behind one shared
 * instance. Records are matched by their "start" value. Deletion only sets deleted to 1, and each
 * write that changes a record also sets sync_status to 1. Most queries skip deleted rows and sort
 * by start, and the next/previous lookups compare start values against the one given. The debug
 * helpers build coordinate strings of "lat lng," pairs and then either save them or write them
 * straight to the device through BleRouteOperation.
 */
package com.jaltatec.blesports.gps.route;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.RouteEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.trinea.RandomUtils;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * className:RouteBiz
 * description:数据库业务逻辑对象
 */

public class RouteBiz extends SyncBiz<RouteEntity> {
  private static final String TAG = "RouteBiz";

  /**
   * Separators in coordinate strings: a space between latitude and longitude, a comma after each
   * point, e.g. "29.899230 116.327428,".
   */
  public static final String COMMA = ",";
  public static final String SPACE = " ";
  /**
   * Created on the first getInstance call and reused after that.
   */
  private static RouteBiz instance;


  private RouteBiz(){
    // Every query in this class goes through this route dao.
    dao = DatabaseHelper.getHelper().getRouteDao();
  }

  public static RouteBiz getInstance(){
    if(instance == null){
      instance = new RouteBiz();
    }
    return instance;
  }

  /**
   * 同步多次的话，每次都更新
   * */
  public RouteEntity saveRouteData(RouteEntity route){
    RouteEntity dbRoute ;
    // 查询是否已存在此记录
    List<RouteEntity> list = dao.queryForEq("start", route.getStart());
    if(list != null && list.size() != 0 ){
      // 更新数据
      dbRoute = list.get(0);
      // An update happens only when the stored row was soft-deleted or has a different name.
      // Example: same start, same name, deleted 0 writes nothing and returns the stored row as it
      // is.
      if (dbRoute.getDeleted() == 1 || !dbRoute.getName().equals(route.getName()) ) {
        String oldName = dbRoute.getName();
        dbRoute.setName(route.getName());
        dbRoute.setSync_status(1);
        dbRoute.setDeleted(0);
        // Only name, sync_status and deleted are copied over; the other fields of the incoming
        // route do not replace stored values.
        dao.update(dbRoute);

        L.i("update RouteData: startTime=%s, old name=%s, new name=%s", route.getStart(), oldName, route.getName());
      }
    }
    else {
      // 插入数据
      route.setGuid(Guid.genCompatGuid());
      route.setDeleted(0);
      route.setSync_status(1);
      dao.create(route);
      L.i("insert RouteData:  start=" + route.getStart());

      dbRoute = route;
    }

    return dbRoute;
  }

  /**
   *  获取未删除的route 数量
   * */
  public int getRouteCount(){
    // Stays 0 if building or running the query throws.
    int count = 0;
    QueryBuilder<RouteEntity, String> statementBuilder=  dao.queryBuilder();
    try {
      // Turns the query into a count of rows instead of a select of entities.
      statementBuilder.setCountOf(true);
      statementBuilder.where().eq("deleted", 0);// 查询未删除的路线个数
      PreparedQuery<RouteEntity> preparedQuery = statementBuilder.prepare();
      count = (int) dao.countOf(preparedQuery);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return count;
  }

  /**
   * 路线名称是否存在
   * */
  public boolean isRouteNameExist(String name){
    int count = 0;
    QueryBuilder<RouteEntity, String> statementBuilder=  dao.queryBuilder();
    try {
      statementBuilder.setCountOf(true);
      // Only non-deleted rows count, so a deleted route with the same name does not make the name
      // taken.
      statementBuilder.where().eq("name", name).and().eq("deleted", 0);
      // 查询未删除的同名路线个数
      PreparedQuery<RouteEntity> preparedQuery = statementBuilder.prepare();
      count = (int) dao.countOf(preparedQuery);
    } catch (SQLException e) {
      e.printStackTrace();
    }

    if( count == 0){
      return false;
    }else{
      return true;
    }
  }

  /**
   * Deleted rows are included here; null is returned when nothing matches.
   */
  public RouteEntity getRouteDataByStartTime(String compatStartDateTime){
    RouteEntity routeData = null;
    List<RouteEntity> list = dao.queryForEq("start", compatStartDateTime);
    if (list != null && list.size() > 0 ) {
      routeData = list.get(0);
    }
    return routeData;
  }

  /** 获取下一条数据 */
  public RouteEntity getNextRouteData(String compatDateTime){
    RouteEntity entity = null;
    QueryBuilder<RouteEntity, String> queryBuilder = dao.queryBuilder();
    try {
      // Next means the smallest start greater than the given value among non-deleted rows; the
      // ascending sort plus queryForFirst picks it.
      queryBuilder.where().gt("start", compatDateTime).and().eq("deleted", 0);
      queryBuilder.orderBy("start", true);
      PreparedQuery<RouteEntity> preparedQuery = queryBuilder.prepare();
      entity = dao.queryForFirst(preparedQuery);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return entity;
  }

  /** 获取上一条数据 */
  public RouteEntity getPreviousRouteData(String compatDateTime){
    RouteEntity entity = null;
    QueryBuilder<RouteEntity, String> queryBuilder = dao.queryBuilder();
    try {
      queryBuilder.where().lt("start", compatDateTime).and().eq("deleted", 0);
      // Previous means the largest start less than the given value; the descending sort puts it
      // first.
      queryBuilder.orderBy("start", false);
      PreparedQuery<RouteEntity> preparedQuery = queryBuilder.prepare();
      entity = dao.queryForFirst(preparedQuery);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return entity;
  }

  /**
   * Deleted rows are included, and only the first match is returned.
   */
  public RouteEntity getRouteDataByName(String routeName){
    RouteEntity routeData = null;
    List<RouteEntity> list = dao.queryForEq("name", routeName);
    if (list != null && list.size() > 0){
      routeData = list.get(0);
    }

    return routeData;
  }

  /**
   * 获取开始时间最新的一条未删除路线（排除deleted=1的数据，按开始时间降序排列）
   * **/
  public RouteEntity getLatestRoute(){
    RouteEntity entity = null;
    QueryBuilder<RouteEntity, String> queryBuilder = dao.queryBuilder();
    try {
      queryBuilder.where().eq("deleted",0);
      queryBuilder.orderBy("start", false);
      PreparedQuery<RouteEntity> preparedQuery = queryBuilder.prepare();
      entity = dao.queryForFirst(preparedQuery);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return entity;
  }

  /**
   * 更新路线
   * */
  public void updateRoute(RouteEntity route){
    // Writes the entity as given without touching sync_status, unlike deleteRoute and
    // saveRouteData.
    dao.update(route);
  }

  /**
   * 删除路线，实际是仅仅更新其deleted字段等于1
   * */
  public void deleteRoute(RouteEntity route){
    // The row stays in the table with deleted 1, so saveRouteData with the same start can bring it
    // back.
    route.setDeleted(1);
    route.setSync_status(1);
    dao.update(route);
  }

  /**
   * 获取所有name 和start_name ,end_name，包括已删除的
   * */
  public List<String[]> getAllNameAndStartEnd(){
    QueryBuilder<RouteEntity, String> queryBuilder = dao.queryBuilder();

    // Each row comes back as a String array in this column order: index 0 name up to index 6
    // end_lng; deleted rows are included.
    queryBuilder.selectRaw("name", "start_name", "end_name",
            "start_lat" , "start_lng" ,"end_lat","end_lng");
    queryBuilder.orderBy("start", false);

    List<String[]> ret = new ArrayList<String[]>();

    GenericRawResults<String[]> rs;
    try {
      // If the query throws, the list holds whatever was added before the exception, possibly
      // nothing.
      rs = queryBuilder.queryRaw();

      for (String[] one : rs) {
        ret.add(one);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * 获取所有name和startTime,不包括已删除的。
   * */
  public List<String[]> getAllNameAndStartTime(){
    QueryBuilder<RouteEntity, String> queryBuilder = dao.queryBuilder();
    List<String[]> ret = new ArrayList<String[]>();
    try {
      // Index 0 is name and index 1 is start; RouteListActivity reads the rows in this order.
      queryBuilder.selectRaw("name", "start");
      queryBuilder.where().eq("deleted", 0);
      queryBuilder.orderBy("start", false);

      GenericRawResults<String[]> rs = queryBuilder.queryRaw();

      for (String[] one : rs) {
        ret.add(one);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * Saves one route with ten random points; start is left unset.
   */
  public void insertRandomDebugData(){
    /// 插入1条含10个随机坐标点的路线
    Random rd = new Random();

    StringBuilder sb = new StringBuilder();
    double latt;
    double longt;
    int size = 10;
    for(int i=0; i < size; ++i){
      // Each value is the base value plus an offset in [0, 0.05). Locale.US keeps a dot as the
      // decimal separator on every device locale, and every point, the last included, ends with a
      // comma.
      latt = 29.899230 + 0.05d * rd.nextDouble(); // 随机偏移0-0.05度
      longt = 116.327428 + 0.05d * rd.nextDouble();

      sb.append(String.format(Locale.US, "%.6f", latt))
              .append(SPACE).append(String.format(Locale.US, "%.6f", longt))
              .append(COMMA);

    }

    RouteEntity entity = new RouteEntity();
    entity.setCoordinate_array(sb.toString());
    entity.setName(RandomUtils.getRandomCapitalLetters(10));
    entity.setDeleted(0);
    entity.setGuid(Guid.genCompatGuid());
    entity.setSync_status(1);

    RouteBiz.getInstance().saveRouteData(entity);

  }


  public void insertTestData2Device(String routeName , int pointCount, Date date ){
    // Throws unless pointCount is in 0..50 and BLE is connected; a count of 0 passes and gives an
    // empty coordinate string.
    if( pointCount < 0 || pointCount > 50 || !BleSportsApplication.getInstance().isBleConnected()){
      throw new RuntimeException("point count must :  0<count<=50 ,and ble must connected");
    }

    /// 随机生成坐标点
    Random rd = new Random();

    StringBuilder sb = new StringBuilder();
    double latt;
    double longt;
    int size = pointCount;
    for(int i=0; i < size; ++i){
      latt = 29.899230 + 0.05d * rd.nextDouble(); // 随机偏移0-0.05度
      longt = 116.327428 + 0.05d * rd.nextDouble();

      sb.append(String.format(Locale.US, "%.6f", latt))
              .append(SPACE).append(String.format(Locale.US, "%.6f", longt))
              .append(COMMA);
    }

    RouteEntity entity = new RouteEntity();
    entity.setCoordinate_array(sb.toString());
    entity.setStart(DateUtil.formatCompatDateTimeString(date));
    entity.setName(routeName);
    entity.setAltitude_array("");

    // 直接写到设备
    BleRouteOperation.getInstance().writeRoute2Device(entity);
  }

  /// 调试。在数据库中插入1条数据。
  public void insertDebugData(){
    // A route with one fixed point and no start value, saved through saveRouteData.
    RouteEntity entity = new RouteEntity();
    entity.setName("test_name");
    entity.setCoordinate_array("11.11111 120.123456");
    entity.setDeleted(0);
    entity.setGuid(Guid.genCompatGuid());
    entity.setSync_status(1);

    RouteBiz.getInstance().saveRouteData(entity);

  }

}
