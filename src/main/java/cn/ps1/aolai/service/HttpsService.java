package cn.ps1.aolai.service;

import org.springframework.stereotype.Service;

/**
 * Calls to other services; the organisation service calls none of it yet.
 */
@Service
public class HttpsService {
}
