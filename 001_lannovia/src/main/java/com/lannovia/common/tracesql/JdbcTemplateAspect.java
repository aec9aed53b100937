/*
 * Records each Spring JdbcOperations call as one JSON log line when com.lannovia.tracesql.enabled
 * is true. processTrace wraps creator and callback arguments in Spring AOP proxies, and those
 * proxies in turn proxy every argument handed to their methods, so each call on such a JDBC object
 * becomes a SqlStatement appended to a list owned by the current TraceSql. After the real call,
 * processResult turns the return value into a result string and size, or into row maps filled as
 * rows are read. The TraceSql is logged in a finally block, and an exception from the call is
 * rethrown only after that.
 */
package com.lannovia.common.tracesql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.CallableStatementCreator;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.StatementCallback;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.jdbc.support.rowset.SqlRowSetMetaData;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class JdbcTemplateAspect {
	
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	//PreparedStatement method statements.
	private final String[] statementMethod = new String[]{"addBatch","execute","getResultSet","executeQuery","getGeneratedKeys"};
	private final List<String> statementMethodList = new ArrayList<>();
	//JdbcTemplate method parameters.
	private final String[] jdbctemplateParameter = new String[]{"sql","callString"};
	//ResultSet method names.
	private final String resultSetNext = "next";
	/**
	 * Getters whose values are recorded for ResultSet and SqlRowSet reads, filled in init; a
	 * getter not listed here, such as getClob, passes through unrecorded.
	 */
	private final List<String> resultSetMethodName = new ArrayList<>();
	
	/**
	 * When false, processTrace forwards the call with no proxies and no logging.
	 */
	@Value("${com.lannovia.tracesql.enabled:false}")
	private boolean enabled;
	
	@Value("${com.lannovia.tracesql.appender.name:TraceSql}")
	private String traceSqlAppender;
	
	private Logger logger;
	
	@PostConstruct
	private void init(){
		// Log4j logger named by com.lannovia.tracesql.appender.name, default TraceSql. Where the lines
		// go depends on the logging configuration for that name.
		logger = LogManager.getLogger(traceSqlAppender);
		resultSetMethodName.add("getBoolean");
		resultSetMethodName.add("getByte");
		resultSetMethodName.add("getBytes");
		resultSetMethodName.add("getTimestamp");
		resultSetMethodName.add("getShort");
		resultSetMethodName.add("getTime");
		resultSetMethodName.add("getDate");
		resultSetMethodName.add("getDouble");
		resultSetMethodName.add("getInt");
		resultSetMethodName.add("getLong");
		resultSetMethodName.add("getFloat");
		resultSetMethodName.add("getNString");
		resultSetMethodName.add("getObject");
		resultSetMethodName.add("getString");
		resultSetMethodName.add("getBigDecimal");
		for(String methodName : statementMethod){
			statementMethodList.add(methodName);
		}
	}
	
	/**
	 * Traces every JdbcOperations call and logs it as JSON when tracing is enabled.
	 */
	@Around("execution(* org.springframework.jdbc.core.JdbcOperations.*(..))")
	private Object processTrace(ProceedingJoinPoint joinPoint) throws Throwable{
		if(!enabled){
			return joinPoint.proceed();
		}
		final TraceSql traceSql = new TraceSql();
		Object result = null;
		// Keeps an exception from the real call so it can be rethrown after the trace has been
		// logged.
		Exception processException = null;
		boolean proceeded = false;
		try{
			Object[] args = joinPoint.getArgs();
			final List<SqlStatement> statementList = new ArrayList<>();
			traceSql.setStatement(statementList);
			for(int i=0;i<args.length;i++){
				// Only these five types are wrapped; SQL strings, row mappers and argument values
				// pass unchanged, and the replaced element of args is what proceed(args) receives.
				if(args[i] instanceof  PreparedStatementCreator || 
						args[i] instanceof  CallableStatementCreator || 
						args[i] instanceof StatementCallback ||
						args[i] instanceof PreparedStatementCallback ||
						args[i] instanceof CallableStatementCallback
				){
					args[i] = this.traceParameter(args[i],statementList);
				}
			}
			
			MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
			// Class name of the target object plus method name, e.g.
			// org.springframework.jdbc.core.JdbcTemplate.query.
			traceSql.setMethod(joinPoint.getTarget().getClass().getName() + "." +methodSignature.getName());
			// For query(String sql, RowMapper) the parameter named sql supplies the SQL text; a
			// call with only a creator or callback has no such parameter and leaves sqlStatement
			// null.
			final String sqlStatement = this.sqlParamString(args,methodSignature);
			if(sqlStatement!=null){
				traceSql.setSqlStatement(sqlStatement);
			}
			// Milliseconds around the real call only; the proxy setup above and the result
			// processing below are not counted.
			long startTime = System.currentTimeMillis();
			try{
				// Set before proceed, so a failure after the call has started cannot make the
				// outer catch run the JDBC call a second time.
				proceeded = true;
				result = joinPoint.proceed(args);
			}catch(Exception e){
				// Only Exception is caught; an Error leaves through the finally block, which still
				// logs the trace.
				processException = e;
				traceSql.setThrowable(e.getMessage());
			}
			long costTime = System.currentTimeMillis() - startTime;
			//Convert result Object to json string.
			this.processResult(result,methodSignature.getReturnType(),traceSql);
			traceSql.setExecuteTime(costTime);
		}catch(Exception e){
			traceSql.setThrowable(e.getMessage());
			// A failure while preparing the trace still runs the call, with its own arguments.
			if(!proceeded){
				result = joinPoint.proceed();
			}
		}finally{
			// Runs on every path, including failed calls, so the trace is logged before any
			// exception reaches the caller.
			logger.info(OBJECT_MAPPER.writeValueAsString(traceSql));
		}
		if(processException != null){
			throw processException;
		}
		return result;
	}
	
	/**
	 * Returns, as text, the first argument whose declared parameter name equals sql or callString
	 * ignoring case, or null when none does.
	 */
	private String sqlParamString(Object[] args, MethodSignature methodSignature) {
		String[] parameterNames = methodSignature.getParameterNames();
		for(int i=0;i<parameterNames.length;i++){
			for(String parameterName : jdbctemplateParameter){
				if(parameterName.equalsIgnoreCase(parameterNames[i])){
					return args[i].toString();
				}
			}
		}
		return null;
	}
	
	/**
	 * Every method the framework invokes on the creator or callback, such as
	 * createPreparedStatement(Connection) or doInPreparedStatement(PreparedStatement), gets each
	 * argument swapped for a recording proxy before the real method runs.
	 */
	private Object traceParameter(Object param,final List<SqlStatement> statementList){
		ProxyFactory proxyFactory = new ProxyFactory(param);
		proxyFactory.addAdvice(new MethodInterceptor(){  
            public Object invoke(MethodInvocation invocation) throws Throwable {  
                Object[] args = invocation.getArguments();
                for(int i=0;i<args.length;i++){
                	// Writing into the invocation's argument array changes what proceed passes to
                	// the target.
                	args[i] = processArgument(args[i],statementList);
                }
                return invocation.proceed();  
            }  
        });
		proxyFactory.setExposeProxy(true);
		return proxyFactory.getProxy();
	}
	
	/**
	 * Each call on the returned proxy is timed and appended as one SqlStatement when it returns,
	 * so the list follows completion order.
	 */
	private Object processArgument(Object arg,final List<SqlStatement> statementList){
		ProxyFactory proxyFactory = new ProxyFactory(arg);
		proxyFactory.addAdvice(new MethodInterceptor(){  
            public Object invoke(MethodInvocation invocation) throws Throwable {  
            	long startTime = System.currentTimeMillis();
                Object result = invocation.proceed();
                long costTime = System.currentTimeMillis() - startTime;
                Object[] args = invocation.getArguments();
                SqlStatement sqlStatement = new SqlStatement();
                sqlStatement.setExecuteTime(costTime);
                // For prepareStatement("select ...") the statement is the SQL; a call with no
                // String argument, such as executeQuery(), falls back to its method name.
                sqlStatement.setStatement(processArgumentString(args));
                if(sqlStatement.getStatement() == null){
                	sqlStatement.setStatement(invocation.getMethod().getName());
                }
                // Results of an interface type, such as ResultSets, are returned proxied, so reads
                // made later are recorded into this statement. Values such as a String or a
                // BigDecimal are returned as they are.
                Object resultProxy = processResult(result,invocation.getMethod().getReturnType(),sqlStatement);
                if(resultProxy!=null && invocation.getMethod().getReturnType().isInterface()){
                	result = resultProxy;
                }
                statementList.add(sqlStatement);
                return result;  
            }  
        });
		proxyFactory.setExposeProxy(true);
		return proxyFactory.getProxy();
	}
	
	/**
	 * Joins only String arguments with commas: ("select 1", 5) gives "select 1" and ("a", "b")
	 * gives "a,b"; null when there is none.
	 */
	private String processArgumentString(Object[] args) {
		StringBuffer stringBuffer = new StringBuffer();
		for(Object arg : args){
			if(arg instanceof String){
				stringBuffer.append(arg + ",");
			}
		}
		if(stringBuffer.length() > 0){
			return stringBuffer.substring(0, stringBuffer.length()-1);
		}
		return null;
	}
	
	/**
	 * There 10 type result of JdbcTemplate's execute/query:
	 * 1. List.
	 * 2. Map.
	 * 3. Integer,ex:update.
	 * 4. int[].
	 * 5. int[][].
	 * 6. Boolean,ex:execute.
	 * 7. SqlRowSet,ex:queryForRowSet.
	 * 8. ResultSet.
	 * 9. int,ex:update,execute,query,queryForInt,queryForLong,queryForObject.
	 * 10. any other.
	 * @return a proxy that records the reads of the result, or null when no proxy is needed
	 */
	private Object processResult(Object result,Class<?> returnType,ResultInfo resultInfo) throws SQLException, JsonProcessingException {
		// The declared return type decides VOID; a non-void method returning null records NULL
		// with size 0.
		if(!void.class.equals(returnType)){
			if(result instanceof List){
				resultInfo.setResult(OBJECT_MAPPER.writeValueAsString(result));
				resultInfo.setSize(((List<?>)result).size());
			}else if(result instanceof Map){
				resultInfo.setResult(OBJECT_MAPPER.writeValueAsString(result));
				resultInfo.setSize(((Map<?,?>)result).size());
			}else if(result instanceof Integer){
				resultInfo.setResult(String.valueOf(result));
				resultInfo.setSize(1);
			}else if(result instanceof int[]){
				resultInfo.setResult(Arrays.toString((int[])result));				
				resultInfo.setSize(((int[])result).length);
			}else if(result instanceof int[][]){
				// Each inner batch array becomes one key of a single record: {{1,1},{1}} gives
				// record-0=[1, 1] and record-1=[1], and with one record present getSize reports 1
				// rather than the 2 set below.
				resultInfo.nextRecord();
				int[][] resultTmp = (int[][])result;
				for (int i=0;i<resultTmp.length;i++) {
					resultInfo.put("record-"+i,Arrays.toString(resultTmp[i]));
					
				}
				resultInfo.setSize(resultTmp.length);
			}else if(result instanceof Boolean){
				resultInfo.setResult(String.valueOf(result));
				resultInfo.setSize(1);
			}else if(result instanceof SqlRowSet){
				resultInfo.nextRecord();
				processRowSet((SqlRowSet)result,resultInfo);
			}else if(result instanceof ResultSet){
				// Rows are read later, so only a proxy is returned and values are recorded as the
				// caller reads them.
				return processResultSet((ResultSet)result,resultInfo);
			} else if(result!=null) {
				// Any other non-null value, such as a PreparedStatement, is proxied so later calls
				// on it write into this same ResultInfo.
				return processOther(result,resultInfo);
			} else{ 
				resultInfo.setResult("NULL");
				resultInfo.setSize(0);
			}
		}else{
			resultInfo.setResult("VOID");
			resultInfo.setSize(0);
		}
		return null;
	}
	
	/**
	 * Each call re-runs processResult on its own return value: executeUpdate returning 3 sets
	 * result "3" and size 1, and a later void call sets VOID, so the last call wins; the unwrapped
	 * value is returned.
	 */
	private Object processOther(Object proxy,final ResultInfo resultInfo) throws SQLException{
		ProxyFactory proxyFactory = new ProxyFactory(proxy);
		proxyFactory.addAdvice(new MethodInterceptor(){
            public Object invoke(MethodInvocation invocation) throws Throwable {  
                Object result = invocation.proceed();
                Class<?> returnClazz = invocation.getMethod().getReturnType();
                processResult(result, returnClazz, resultInfo);
                return result;
            }  
        });
		proxyFactory.setExposeProxy(true);
		return proxyFactory.getProxy();
	}

	private Object processResultSet(ResultSet rs,final ResultInfo resultInfo) throws SQLException{
		ProxyFactory proxyFactory = new ProxyFactory(rs);
		proxyFactory.addAdvice(new MethodInterceptor(){
            public Object invoke(MethodInvocation invocation) throws Throwable {  
                // Read from the unproxied rs, so this lookup is not itself intercepted; it runs
                // before every call, next and close included.
                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                Object result = invocation.proceed();
                String method = invocation.getMethod().getName();
                if(resultSetNext.equalsIgnoreCase(method)){
                	// next returning false at the end of the rows opens no record.
                	if(((Boolean)result).booleanValue()){
                		resultInfo.nextRecord();
                	}
                }else if(resultSetMethodName.contains(method)){
                	Object[] args = invocation.getArguments();
                	String column = null;
                	try{
                		// A numeric first argument is a 1-based column index: getString(2) is
                		// keyed by the name of column 2, while getString("NAME") fails to parse
                		// and keeps NAME as the key.
                		column = args[0].toString();
                		int columnIdx = Integer.parseInt(column);
                		try{
                			column = resultSetMetaData.getColumnName(columnIdx);
                		}catch(SQLException e){
                			// An index the metadata rejects is stored under an empty key.
                			column = "";
                		}
                	}catch(NumberFormatException e){
                		//do nothing.
                	}
                	// Needs a record opened by an earlier next(); reading the same column twice
                	// overwrites the first value.
                	resultInfo.put(column,result);
                }
                return result;  
            }  
        });
		proxyFactory.setExposeProxy(true);
		return proxyFactory.getProxy();
	}
	
	/**
	 * Same recording for SqlRowSet, except next is not tracked, so values go into whichever record
	 * is current, and an exception from getColumnName reaches the caller.
	 */
	private Object processRowSet(SqlRowSet rs,final ResultInfo resultInfo){
		ProxyFactory proxyFactory = new ProxyFactory(rs);
		proxyFactory.addAdvice(new MethodInterceptor(){
            public Object invoke(MethodInvocation invocation) throws Throwable {  
                SqlRowSetMetaData sqlRowSetMetaData = rs.getMetaData();
                Object result = invocation.proceed();
                String method = invocation.getMethod().getName();
                if(resultSetMethodName.contains(method)){
                	Object[] args = invocation.getArguments();
                	String column = null;
                	try{
                		column = args[0].toString();
                		int columnIdx = Integer.parseInt(column);
	                	column = sqlRowSetMetaData.getColumnName(columnIdx);
                	}catch(NumberFormatException e){
                		//do nothing.
                	}
                	resultInfo.put(column,result);
                }
                return result;  
            }  
        });
		proxyFactory.setExposeProxy(true);
		return proxyFactory.getProxy();
	}
}
