package cn.edu.allevio.codetracker.scan.config;

import cn.edu.allevio.codetracker.scan.core.NodeMapping;
import cn.edu.allevio.codetracker.scan.core.TrackerCore;
import cn.edu.allevio.codetracker.scan.core.UnitedHandler;
import cn.edu.allevio.codetracker.scan.core.tree.parser.CppFileParser;
import cn.edu.allevio.codetracker.scan.core.tree.parser.JsFileParser;
import cn.edu.allevio.codetracker.scan.dao.ProxyDao;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * @description init scan resource like dao from yml
 */
@Configuration
public class ResourceConfig {
	/**
	 * Each placeholder has no default, so startup fails if its key is absent from the
	 * configuration.
	 */
	@Value("${custom.babel.path}")
	private String babelPath;
	@Value("${custom.cppParse.executionPath}")
	private String cppExecutePath;
	@Value("${custom.cppParse.resultHome}")
	private String cppResultHome;
	@Value("${custom.cppParse.repositoryPath}")
	private String repositoryPath;
	ProxyDao proxyDao;

	@Autowired
	public ResourceConfig(ProxyDao proxyDao) {
		this.proxyDao = proxyDao;
	}

	@PostConstruct
	public void initResource(){
		JsFileParser.setBabelPath(babelPath);
		CppFileParser.setExecutionPath(cppExecutePath);
		CppFileParser.setResultHome(cppResultHome);
		CppFileParser.setRepositoryPath(repositoryPath);
		TrackerCore.setProxyDao(proxyDao);
		NodeMapping.putSharedStaticValInMap(ProxyDao.class, this.proxyDao);
	       //统一处理中需要有value，才能够补足数据
        UnitedHandler.putSharedStaticValInMap(ProxyDao.class, this.proxyDao);
	}
}
